/*
 * Feeds Kafka records into an Event Streams publisher. start looks up the named connector and
 * starts its polling with a callback; the callback converts each batch of records into events,
 * publishes them, and returns the configured commit type to the poll loop. shutdown stops that
 * loop through the handle. The kafkaConnector lookup at the end is also used by the event stream
 * handler.
 */
package com.garvozo.connectors.kafka.gateway.eventstream

import com.garvozo.connectors.kafka.common.KafkaModule
import com.garvozo.connectors.kafka.common.eventstream.KafkaSourceConfig
import com.garvozo.connectors.kafka.gateway.connector.KafkaServiceConnector
import com.garvozo.eventstream.gateway.Event
import com.garvozo.eventstream.gateway.EventPublisher
import com.garvozo.eventstream.gateway.EventStreamSource
import com.garvozo.eventstream.gateway.EventStreamSourceFactory
import com.garvozo.ignition.gateway.serviceconnector.ServiceConnectorManager
import org.apache.kafka.clients.consumer.ConsumerRecords

/**
 * Event Streams source that polls a topic through a Kafka connector and publishes each record as an event.
 */
class KafkaEventStreamSource(
    private val manager: ServiceConnectorManager,
    private val config: KafkaSourceConfig,
) : EventStreamSource {
    private val logger = KafkaModule.logger(KafkaEventStreamSource::class.java)
    /**
     * The handle is null until start runs, so a shutdown before start does nothing.
     */
    private var handle: KafkaServiceConnector.PollLoopHandle? = null

    override fun start(publisher: EventPublisher) {
        handle = manager.kafkaConnector(config.connector).startPolling(
            config,
            logger,
            object : KafkaServiceConnector.RecordPublisher {
                // The whole batch is published as a single list, and the commit type is returned
                // only after publish has returned.
                override fun onRecordsReceived(records: ConsumerRecords<Any, Any>): KafkaSourceConfig.CommitType {
                    publisher.publish(
                        records.map {
                            val metadata = mapOf(
                                "topic" to it.topic(),
                                "partition" to it.partition(),
                                "offset" to it.offset(),
                                "headers" to it.headers().associate { header -> header.key() to header.value()?.let { String(it) } },
                            )
                            // The key and value are passed on as the consumer deserialized them.
                            Event(it.key(), it.value(), it.timestamp(), metadata)
                        },
                    )
                    return config.commitType
                }
            },
        )
    }

    override fun shutdown() {
        handle?.shutdown()
    }

    companion object {
        fun createFactory(manager: ServiceConnectorManager) = EventStreamSourceFactory(KafkaModule.EVENT_STREAM_SOURCE_ID) {
            KafkaEventStreamSource(manager, KafkaSourceConfig.fromJson(it))
        }
    }
}

/**
 * Looks up the named Kafka connector, failing if none is registered under that name.
 */
internal fun ServiceConnectorManager.kafkaConnector(name: String) = getConnector(name) as KafkaServiceConnector?
    ?: throw IllegalArgumentException("No Kafka connector found with name: $name")
