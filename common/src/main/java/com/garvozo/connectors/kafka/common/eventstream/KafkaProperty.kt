/*
 * Holds one Kafka client property as a string key and value and converts it to and from a
 * two-entry JSON object.
 */
package com.garvozo.connectors.kafka.common.eventstream

import com.garvozo.ignition.common.JsonUtilities
import com.garvozo.ignition.common.gson.JsonObject

data class KafkaProperty(
    val key: String,
    val value: String
) {

    companion object {
        private const val KEY_KEY = "key"
        private const val VALUE_KEY = "value"

        /**
         * A missing key or value is read as an empty string, so fromJson always builds a property.
         */
        fun fromJson(json: JsonObject?): KafkaProperty =
            KafkaProperty(
                key = JsonUtilities.readString(json, KEY_KEY, ""),
                value = JsonUtilities.readString(json, VALUE_KEY, ""),
            )
    }

    fun toJson(): JsonObject =
        JsonObject().apply {
            addProperty(KEY_KEY, key)
            addProperty(VALUE_KEY, value)
        }
}
