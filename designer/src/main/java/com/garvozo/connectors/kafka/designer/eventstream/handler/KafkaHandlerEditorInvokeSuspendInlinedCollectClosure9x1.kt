package com.garvozo.connectors.kafka.designer.eventstream.handler

import kotlinx.coroutines.flow.FlowCollector

class KafkaHandlerEditorInvokeSuspendInlinedCollectClosure9x1(private val editor: KafkaHandlerEditor) :
    FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        editor.updateConnectors(value)
    }
}
