/*
 * Serializable pair of a status string and an optional throwable, which may be null.
 */
package com.garvozo.connectors.kafka.common.connector

import java.io.Serializable

data class KafkaConnectorStatus(
    val status: String,
    val exception: Throwable?
) : Serializable {
    companion object {
        private const val serialVersionUID = -3469892525623459071L
    }
}
