// Stand-in for the Event Streams module's designer host: what an editor gets to work with.
package com.garvozo.eventstream.designer.api

import com.garvozo.eventstream.gateway.Event
import com.garvozo.ignition.common.expressions.ExpressionValue
import com.garvozo.ignition.common.expressions.FunctionFactory
import com.google.gson.JsonObject
import javax.swing.JPanel

class EventStreamContext(private val projectName: String) {
    class Rpc {
        /** The error of [expression], or null when the Event Streams host can evaluate it. */
        @Suppress("UNUSED_PARAMETER")
        fun validateExpression(projectName: String, expression: String): String? =
            runCatching { Event(null, null, 0, emptyMap()).evaluate(ExpressionValue.expressionField(expression)) }.exceptionOrNull()?.message
    }

    private val rpc = Rpc()
    private val functionFactory = FunctionFactory()

    fun rpc() = rpc
    fun projectName() = projectName
    fun functionFactory() = functionFactory
}

/** An editor of a source or handler config, as a Swing panel. */
abstract class ConfigEditor : JPanel() {
    abstract fun initialize(context: EventStreamContext, json: JsonObject?)
    abstract fun getConfig(): JsonObject
    open fun dispose() = Unit
}
