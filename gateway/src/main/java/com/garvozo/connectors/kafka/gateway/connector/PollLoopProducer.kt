/*
 * Starts the runner, then suspends in awaitClose; once the producer channel closes or is
 * cancelled, StopLoopAction unregisters the loop and shuts the runner down.
 */
package com.garvozo.connectors.kafka.gateway.connector

import com.garvozo.connectors.kafka.gateway.connector.polling.KafkaPollLoopRunner
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

internal class PollLoopProducer(
    private val runner: KafkaPollLoopRunner,
    private val connector: KafkaServiceConnector,
    private val loopKey: String,
) {

    suspend fun ProducerScope<Unit>.runPolling() {
        runner.start()
        awaitClose(StopLoopAction(connector, loopKey, runner))
    }
}
