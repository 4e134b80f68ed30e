/*
 * Enumerates serialization choices, each carrying a Kafka Serde; only a String serde is offered.
 */
package com.garvozo.connectors.kafka.common.connector

import org.apache.kafka.common.serialization.Serde
import org.apache.kafka.common.serialization.Serdes

enum class KafkaSerialization(val serde: Serde<*>) {
    String(Serdes.StringSerde())
}
