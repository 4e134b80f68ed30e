package com.garvozo.connectors.kafka.designer.eventstream.handler

import com.garvozo.eventstream.designer.api.EventStreamContext
import com.garvozo.eventstream.designer.api.handler.EventStreamHandlerDesignDelegate
import com.garvozo.eventstream.designer.api.handler.HandlerEditor
import com.garvozo.ignition.designer.gui.validation.validators.ExpressionValueSyntaxValidator
import kotlinx.coroutines.Dispatchers

class KafkaHandlerDesignDelegate : EventStreamHandlerDesignDelegate {
    override fun getType(): String {
        return "com.garvozo.connectors.kafka.eventstream.handler"
    }

    override fun getEditor(context: EventStreamContext): HandlerEditor {
        // Expression syntax is checked through the context's RPC.
        val expressionChecker = ExpressionValueSyntaxValidator.ExpressionChecker {
            context.rpc().validateExpression(it)
        }

        return KafkaHandlerEditor(Dispatchers.Default, context.functionFactory(), expressionChecker)
    }
}
