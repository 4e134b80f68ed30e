// Stand-in for the platform host's JSON helpers over gson.
package com.garvozo.ignition.common

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.Optional

object JsonUtilities {
    private fun primitive(json: JsonObject?, key: String): JsonElement? = json?.get(key)?.takeIf { it.isJsonPrimitive }

    @JvmStatic
    fun readString(json: JsonObject?, key: String, default: String): String = primitive(json, key)?.asString ?: default

    @JvmStatic
    fun readInteger(json: JsonObject?, key: String, default: Int): Int = primitive(json, key)?.asInt ?: default

    @JvmStatic
    fun readLong(json: JsonObject?, key: String, default: Long): Long = primitive(json, key)?.asLong ?: default

    @JvmStatic
    fun readArray(json: JsonObject?, key: String): Optional<JsonArray> =
        Optional.ofNullable(json?.get(key)?.takeIf { it.isJsonArray }?.asJsonArray)
}
