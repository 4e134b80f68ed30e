/*
 * Wraps a downstream collector and forwards each InternalState only when connector.afterStartup
 * accepts it; rejected states are dropped silently, so the downstream sees only a filtered
 * subsequence in the original order.
 */
package com.garvozo.connectors.kafka.gateway.connector

import com.garvozo.connectors.kafka.gateway.connector.KafkaServiceConnector.InternalState
import kotlinx.coroutines.flow.FlowCollector

internal class AfterStartupFilterCollector(
    private val collector: FlowCollector<InternalState>,
    private val connector: KafkaServiceConnector,
) : FlowCollector<InternalState> {

    override suspend fun emit(value: InternalState) {
        // Only pass on states from after the startup attempt began.
        if (connector.afterStartup(value)) {
            collector.emit(value)
        }
    }
}
