/*
 * Serializable holder for two throughput figures, one for the consumer side and one for the
 * producer side.
 */
package com.garvozo.connectors.kafka.common.connector

import java.io.Serializable

data class KafkaMetrics(
    val consumerThroughputMinAvg: Double,
    val producerThroughputMinAvg: Double
) : Serializable {
    companion object {
        private const val serialVersionUID = -4887431059595668155L
    }
}
