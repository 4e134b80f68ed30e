/*
 * Close callback for one poll loop: it removes the loop's key from connector.pollingLoops first,
 * then shuts the runner down.
 */
package com.garvozo.connectors.kafka.gateway.connector

import com.garvozo.connectors.kafka.gateway.connector.polling.KafkaPollLoopRunner

internal class StopLoopAction(
    private val connector: KafkaServiceConnector,
    private val loopKey: String,
    private val runner: KafkaPollLoopRunner,
) : () -> Unit {

    override operator fun invoke() {
        connector.pollingLoops.remove(loopKey)
        runner.shutdown()
    }
}
