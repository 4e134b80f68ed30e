/*
 * Holds the settings for one Kafka event-stream source, converts them to and from JSON, and
 * derives a string map of Kafka client settings from them. toJson writes every field under its own
 * name, storing enums by constant name and the extra properties as an array of their JSON forms.
 * fromJson reads the same keys back and uses a default for any key it does not find.
 * kafkaProperties merges the reset policy, user properties, group id, poll limit and auto-commit
 * switch into one map.
 */
package com.garvozo.connectors.kafka.common.eventstream

import com.garvozo.ignition.common.JsonUtilities
import com.garvozo.ignition.common.gson.JsonArray
import com.garvozo.ignition.common.gson.JsonObject

data class KafkaSourceConfig(
    val type: SubscriptionType,
    val connector: String,
    val topic: String,
    val groupId: String,
    val partition: Int,
    val offset: Long,
    val pollTimeoutMs: Long,
    val maxPollRecords: Int,
    val autoOffsetReset: AutoOffsetReset,
    val commitType: CommitType,
    val properties: List<KafkaProperty>,
) {

    /**
     * Enums are written by constant name because fromJson reads them back with valueOf, so
     * renaming a constant makes existing saved configs fail to load.
     */
    fun toJson(): JsonObject {
        val json = JsonObject()

        json.addProperty("type", type.name)
        json.addProperty("connector", connector)
        json.addProperty("topic", topic)
        json.addProperty("groupId", groupId)
        json.addProperty("partition", partition)
        json.addProperty("offset", offset)
        json.addProperty("pollTimeoutMs", pollTimeoutMs)
        json.addProperty("maxPollRecords", maxPollRecords)
        json.addProperty("autoOffsetReset", autoOffsetReset.name)
        json.addProperty("commitType", commitType.name)
        val array = JsonArray()
        properties.forEach {
            array.add(it.toJson())
        }
        json.add("properties", array)

        return json
    }

    fun kafkaProperties(): Map<String, String> {
        // User properties override `auto.offset.reset`; the group id, max poll records and
        // auto commit settings written after them take precedence over user properties.
        return buildMap {
            put("auto.offset.reset", autoOffsetReset.configKey)
            properties.forEach {
                put(it.key, it.value)
            }
            // The Partition type never writes group.id here, so a group.id given in the user
            // properties stays in the map unchanged.
            if (type == SubscriptionType.ConsumerGroup) {
                put("group.id", groupId)
            }
            put("max.poll.records", maxPollRecords.toString())
            // Auto leaves enable.auto.commit out, so a user property or the client default decides
            // it. Async, Synchronous and Never all force it to "false".
            if (commitType.disableAutoCommit) {
                put("enable.auto.commit", "false")
            }
        }
    }

    enum class SubscriptionType(val label: String) {
        ConsumerGroup("Consumer Group"),
        Partition("Partition"),
        ;

        companion object {
            fun fromLabel(label: String): SubscriptionType {
                // The match is exact and case-sensitive: "Partition" gives Partition, while
                // "partition" or an empty label falls back to ConsumerGroup instead of failing.
                return entries.firstOrNull { it.label == label } ?: ConsumerGroup
            }
        }
    }

    enum class CommitType(val disableAutoCommit: Boolean) {
        Auto(false),
        Async(true),
        Synchronous(true),
        Never(true),
    }

    enum class AutoOffsetReset(val configKey: String) {
        Latest("latest"),
        Earliest("earliest"),
        None("none"),
    }

    companion object {
        fun fromJson(json: JsonObject?): KafkaSourceConfig {
            // valueOf throws IllegalArgumentException when the stored text names no constant, for
            // example "consumergroup". The reset and commit type reads below behave the same way.
            val type = SubscriptionType.valueOf(JsonUtilities.readString(json, "type", SubscriptionType.ConsumerGroup.name))
            val connector = JsonUtilities.readString(json, "connector", "")
            val topic = JsonUtilities.readString(json, "topic", "")
            val groupId = JsonUtilities.readString(json, "groupId", "")
            val partition = JsonUtilities.readInteger(json, "partition", 0)
            val offset = JsonUtilities.readLong(json, "offset", 0L)
            val pollTimeoutMs = JsonUtilities.readLong(json, "pollTimeoutMs", 100L)
            val maxPollRecords = JsonUtilities.readInteger(json, "maxPollRecords", 500)
            val reset = AutoOffsetReset.valueOf(JsonUtilities.readString(json, "autoOffsetReset", AutoOffsetReset.Latest.name))
            val commitType = CommitType.valueOf(JsonUtilities.readString(json, "commitType", CommitType.Auto.name))
            // Array entries that are not JSON objects are dropped silently. A missing array gives
            // an empty list.
            val properties = JsonUtilities.readArray(json, "properties")
                .map { array -> array.mapNotNull { it as? JsonObject }.map { KafkaProperty.fromJson(it) } }
                .orElse(listOf())
            return KafkaSourceConfig(
                type,
                connector,
                topic,
                groupId,
                partition,
                offset,
                pollTimeoutMs,
                maxPollRecords,
                reset,
                commitType,
                properties,
            )
        }
    }
}
