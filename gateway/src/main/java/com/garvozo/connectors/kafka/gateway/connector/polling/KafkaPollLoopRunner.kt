/*
 * Binds a KafkaPollLoop to a new consumer built from the source config's Kafka properties and runs
 * the loop on a thread from the connector's factory. The consumer is created when the runner is
 * constructed, before start is called. Each start call launches a new thread. shutdown is passed
 * on to the loop.
 */
package com.garvozo.connectors.kafka.gateway.connector.polling

import com.codahale.metrics.Meter
import com.garvozo.connectors.kafka.common.eventstream.KafkaSourceConfig
import com.garvozo.connectors.kafka.gateway.connector.KafkaServiceConnector
import com.garvozo.connectors.kafka.gateway.connector.client.KafkaClient
import com.garvozo.ignition.common.util.LoggerEx
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.ThreadFactory

/**
 * Runs a [KafkaPollLoop] for [config] on a thread of the connector's [threadFactory].
 */
internal class KafkaPollLoopRunner(
    @Suppress("UNUSED_PARAMETER") scope: CoroutineScope,
    client: KafkaClient,
    private val threadFactory: ThreadFactory,
    private val logger: LoggerEx,
    meter: Meter,
    config: KafkaSourceConfig,
    publisher: KafkaServiceConnector.RecordPublisher,
) {
    /**
     * client.createConsumer layers the source config's Kafka properties over the connector's
     * settings and consumer props.
     */
    private val loop = KafkaPollLoop(config, client.createConsumer(config.kafkaProperties()), meter, logger, publisher)

    fun start() {
        threadFactory.newThread {
            // When run returns a throwable instead of null, it is logged as an error, and the
            // thread then ends.
            loop.run()?.let { logger.error("Poll loop stopped with an error.", it) }
        }.start()
    }

    fun shutdown() = loop.shutdown()
}
