/*
 * Describes a Kafka record's position and time as Serializable data: its topic, partition, offset
 * and timestamp.
 */
package com.garvozo.connectors.kafka.common.rpc

import java.io.Serializable

data class KafkaRecordMetadata(
    val topic: String,
    val partition: Int,
    val offset: Long,
    val timestamp: Long
) : Serializable {

    companion object {

        @Suppress("ConstPropertyName")
        private const val serialVersionUID = 2163822981556860105L
    }
}
