/*
 * Reports the event stream handler type from KafkaModule and, for each editor request, builds a
 * KafkaHandlerEditor whose expression checks go through the context for the current project.
 */
package com.garvozo.connectors.kafka.designer.eventstream.handler

import com.garvozo.connectors.kafka.common.KafkaModule
import com.garvozo.eventstream.designer.api.EventStreamContext
import com.garvozo.eventstream.designer.api.handler.EventStreamHandlerDesignDelegate
import com.garvozo.eventstream.designer.api.handler.HandlerEditor
import com.garvozo.ignition.designer.gui.validation.validators.ExpressionValueSyntaxValidator
import kotlinx.coroutines.Dispatchers

class KafkaHandlerDesignDelegate : EventStreamHandlerDesignDelegate {

    /**
     * Uses the shared constant so this delegate's type matches
     * KafkaModule.EVENT_STREAM_HANDLER_ID.
     */
    override fun getType() = KafkaModule.EVENT_STREAM_HANDLER_ID

    override fun getEditor(context: EventStreamContext): HandlerEditor {
        // Expression syntax is checked through the context's RPC.
        val checker = ExpressionValueSyntaxValidator.ExpressionChecker { value ->
            context.rpc().validateExpression(context.projectName(), value)
        }

        // Each call builds a new editor, passing Dispatchers.Default, the coroutine dispatcher for
        // CPU-bound work, with the context's function factory and the checker above.
        return KafkaHandlerEditor(Dispatchers.Default, context.functionFactory(), checker)
    }

}
