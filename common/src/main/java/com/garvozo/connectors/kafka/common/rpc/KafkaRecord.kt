/*
 * Carries one Kafka record as a Serializable value: untyped key and value, timestamp, partition,
 * offset and its headers.
 */
package com.garvozo.connectors.kafka.common.rpc

import java.io.Serializable

data class KafkaRecord(
    val key: Any,
    val value: Any,
    val timestamp: Long,
    val partition: Int,
    val offset: Long,
    val headers: List<KafkaHeader>
) : Serializable {

    companion object {

        @Suppress("ConstPropertyName")
        private const val serialVersionUID: Long = 2003650042016708107L
    }
}
