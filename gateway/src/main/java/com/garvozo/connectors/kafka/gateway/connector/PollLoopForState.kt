/*
 * Maps each InternalState to a flow of Unit and emits it into the given collector. For a Running
 * state it builds a KafkaPollLoopRunner on that state's client and records it in
 * connector.pollingLoops under a fresh key. Polling then continues inside a callbackFlow until
 * that flow ends.
 */
package com.garvozo.connectors.kafka.gateway.connector

import com.garvozo.connectors.kafka.common.eventstream.KafkaSourceConfig
import com.garvozo.connectors.kafka.gateway.connector.KafkaServiceConnector.InternalState
import com.garvozo.connectors.kafka.gateway.connector.KafkaServiceConnector.RecordPublisher
import com.garvozo.connectors.kafka.gateway.connector.polling.KafkaPollLoopRunner
import com.garvozo.ignition.common.util.LoggerEx
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import java.util.UUID

internal class PollLoopForState(
    private val scope: CoroutineScope,
    private val connector: KafkaServiceConnector,
    private val logger: LoggerEx,
    private val config: KafkaSourceConfig,
    private val publisher: RecordPublisher,
) : suspend (FlowCollector<Unit>, InternalState) -> Unit {

    override suspend fun invoke(collector: FlowCollector<Unit>, state: InternalState) {
        // A running state gets its own poll loop, registered until its flow is closed; other states emit nothing.
        val flow = if (state is InternalState.Running) {
            // A random UUID keeps loops that exist at the same time from overwriting each other's
            // map entry, and StopLoopAction later removes the entry by this same key.
            val loopKey = UUID.randomUUID().toString()
            val runner = KafkaPollLoopRunner(
                scope,
                state.client,
                connector.threadFactory,
                logger,
                connector.consumedMeter,
                config,
                publisher,
            )
            connector.pollingLoops[loopKey] = runner

            val producer = PollLoopProducer(runner, connector, loopKey)

            callbackFlow<Unit> {
                with(producer) {
                    runPolling()
                }
            }
        } else {
            emptyFlow<Unit>()
        }

        // emitAll returns only when the flow finishes, so for a Running state this call stays
        // suspended until the callbackFlow closes or the collecting coroutine is cancelled.
        collector.emitAll(flow)
    }
}
