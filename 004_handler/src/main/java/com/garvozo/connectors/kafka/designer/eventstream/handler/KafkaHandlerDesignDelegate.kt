package com.garvozo.connectors.kafka.designer.eventstream.handler

import com.garvozo.eventstream.designer.api.EventStreamContext
import com.garvozo.eventstream.designer.api.handler.EventStreamHandlerDesignDelegate
import com.garvozo.eventstream.designer.api.handler.HandlerEditor
import kotlinx.coroutines.Dispatchers

class KafkaHandlerDesignDelegate : EventStreamHandlerDesignDelegate {
    override fun getType() = "com.garvozo.connectors.kafka.eventstream.handler"

    override fun getEditor(context: EventStreamContext): HandlerEditor =
        KafkaHandlerEditor(Dispatchers.Default, context.functionFactory())
}
