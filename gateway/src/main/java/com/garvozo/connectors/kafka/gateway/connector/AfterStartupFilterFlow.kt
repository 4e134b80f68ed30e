/*
 * Flow decorator whose collect runs the wrapped flow through an AfterStartupFilterCollector, so
 * filtering is applied on every collection and the upstream flow is left unchanged.
 */
package com.garvozo.connectors.kafka.gateway.connector

import com.garvozo.connectors.kafka.gateway.connector.KafkaServiceConnector.InternalState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AfterStartupFilterFlow(
    private val flow: Flow<InternalState>,
    private val connector: KafkaServiceConnector,
) : Flow<InternalState> {

    override suspend fun collect(collector: FlowCollector<InternalState>) {
        flow.collect(AfterStartupFilterCollector(collector, connector))
    }
}
