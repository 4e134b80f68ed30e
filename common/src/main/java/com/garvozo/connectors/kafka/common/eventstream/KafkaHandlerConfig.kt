/*
 * Converts a Kafka event-stream handler configuration between a JSON object and an immutable data
 * class. fromJson reads each field, substituting empty defaults where needed, and toJson writes
 * the same keys back, so a saved configuration can be read again. Topic, key, value, partition,
 * timestamp and each header value are kept as expression values, while header keys and Kafka
 * properties are plain strings, with properties parsed by KafkaProperty.
 */
package com.garvozo.connectors.kafka.common.eventstream

import com.garvozo.ignition.common.JsonUtilities
import com.garvozo.ignition.common.expressions.ExpressionValue
import com.garvozo.ignition.common.gson.JsonArray
import com.garvozo.ignition.common.gson.JsonObject

data class KafkaHandlerConfig(
    val connector: String,
    val topic: ExpressionValue,
    val key: ExpressionValue,
    val value: ExpressionValue,
    val partition: ExpressionValue,
    val timestamp: ExpressionValue,

    val headers: List<Header>,
    val properties: List<KafkaProperty>,

    ) {

    /**
     * A header's name is fixed text, but its value is an expression, like the message fields.
     */
    data class Header(
        val key: String,
        val value: ExpressionValue
    )

    companion object {
        const val KEY_CONNECTOR = "connector"

        const val KEY_TOPIC = "topic"
        const val KEY_KEY = "key"
        const val KEY_VALUE = "value"
        const val KEY_PARTITION = "partition"
        const val KEY_TIMESTAMP = "timestamp"

        const val KEY_HEADERS = "headers"
        /**
         * These reuse the words "key" and "value" but apply only inside each header object, not at
         * the top level.
         */
        private const val KEY_HEADERS_KEY = "key"
        private const val KEY_HEADERS_VALUE = "value"
        const val KEY_PROPERTIES = "properties"

        fun fromJson(json: JsonObject?): KafkaHandlerConfig {
            // A missing connector entry becomes an empty string rather than failing.
            val connector = JsonUtilities.readString(json, KEY_CONNECTOR, "")

            val topic = ExpressionValue.fromJson(json, KEY_TOPIC)
            val key = ExpressionValue.fromJson(json, KEY_KEY)
            val value = ExpressionValue.fromJson(json, KEY_VALUE)
            val partition = ExpressionValue.fromJson(json, KEY_PARTITION)
            val timestamp = ExpressionValue.fromJson(json, KEY_TIMESTAMP)

            // An absent headers array yields an empty list; non-object entries are silently
            // dropped, so [{"key":"a","value":…}, 5] gives one Header.
            val headers = JsonUtilities.readArray(json, KEY_HEADERS)
                .orElse(JsonArray())
                .filterIsInstance<JsonObject>()
                .map {
                    Header(
                        key = JsonUtilities.readString(it, KEY_HEADERS_KEY, ""),
                        value = ExpressionValue.fromJson(it, KEY_HEADERS_VALUE)
                    )
                }

            // Same handling as headers: a missing array maps to an empty list and non-object
            // entries are skipped.
            val properties: List<KafkaProperty> =
                JsonUtilities.readArray(json, KEY_PROPERTIES)
                    .map { array ->
                        array
                            .filterIsInstance<JsonObject>()
                            .map(KafkaProperty::fromJson)
                    }.orElse(emptyList())

            return KafkaHandlerConfig(connector, topic, key, value, partition, timestamp, headers, properties)
        }
    }

    fun toJson(): JsonObject =
        JsonObject().apply {
            addProperty(KEY_CONNECTOR, connector)
            add(KEY_TOPIC, topic.toJson())
            add(KEY_KEY, key.toJson())
            add(KEY_VALUE, value.toJson())
            add(KEY_PARTITION, partition.toJson())
            add(KEY_TIMESTAMP, timestamp.toJson())

            add(
                KEY_HEADERS,
                headers.fold(JsonArray()) { acc, header ->
                    acc.add(
                        JsonObject().apply {
                            addProperty(KEY_HEADERS_KEY, header.key)
                            add(KEY_HEADERS_VALUE, header.value.toJson())
                        }
                    )
                    acc
                }
            )
            add(
                KEY_PROPERTIES,
                properties.fold(JsonArray()) { acc, option ->
                    acc.add(option.toJson())
                    acc
                }
            )
        }
}
