/*
 * Immutable, Java-serializable snapshot combining a connector's name, description, status,
 * poll-loop count and throughput metrics.
 */
package com.garvozo.connectors.kafka.common.connector

import java.io.Serializable

data class KafkaConnectorInfo(
    val name: String,
    val description: String,
    val status: KafkaConnectorStatus,
    val pollLoopCount: Int,
    val metrics: KafkaMetrics
) : Serializable {
    companion object {
        /**
         * A fixed UID keeps serialized snapshots compatible when the class is recompiled
         * unchanged.
         */
        private const val serialVersionUID = 1342702928810209401L
    }
}
