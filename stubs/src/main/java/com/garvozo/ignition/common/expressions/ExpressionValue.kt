// Stand-in for the platform host's expression value: a constant or an expression, kept as its text.
package com.garvozo.ignition.common.expressions

import com.garvozo.ignition.common.JsonUtilities
import com.google.gson.JsonObject

data class ExpressionValue(val type: Type, private val value: String) {
    enum class Type { CONSTANT, EXPRESSION }

    fun data(): String = value

    fun toJson(): JsonObject = JsonObject().apply {
        addProperty("type", type.name)
        addProperty("data", value)
    }

    companion object {
        @JvmStatic
        fun expressionField(expression: String) = ExpressionValue(Type.EXPRESSION, expression)

        /** Reads `{"type": ..., "data": ...}` under [key]; a plain string is a constant. */
        @JvmStatic
        fun fromJson(json: JsonObject?, key: String): ExpressionValue = when (val element = json?.get(key)) {
            is JsonObject -> ExpressionValue(
                Type.valueOf(JsonUtilities.readString(element, "type", Type.CONSTANT.name)),
                JsonUtilities.readString(element, "data", ""),
            )
            else -> ExpressionValue(Type.CONSTANT, JsonUtilities.readString(json, key, ""))
        }
    }
}

/** Stand-in for the platform host's expression function registry, handed to expression editors. */
class FunctionFactory
