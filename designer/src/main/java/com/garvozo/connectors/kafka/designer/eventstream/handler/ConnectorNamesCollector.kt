/*
 * Passes each emitted list of connector names to editor.updateConnectors, one call per emission,
 * with nothing filtered.
 */
package com.garvozo.connectors.kafka.designer.eventstream.handler

import kotlinx.coroutines.flow.FlowCollector

class ConnectorNamesCollector(private val editor: KafkaHandlerEditor) :
    FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        editor.updateConnectors(value)
    }
}
