/*
 * Converts Kafka consumer records into two forms: a KafkaRecord for RPC and a Jython dictionary
 * for scripts. Both copy the key, value, timestamp, partition, offset and headers, but only the
 * dictionary form decodes header values as UTF-8 text.
 */
package com.garvozo.connectors.kafka.gateway

import com.garvozo.connectors.kafka.common.rpc.KafkaHeader
import com.garvozo.connectors.kafka.common.rpc.KafkaRecord
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.python.core.Py
import org.python.core.PyDictionary
import org.python.core.PyList
import org.python.core.PyTuple
import kotlin.text.Charsets

/**
 * Miscellaneous additional utility functions
 */
object KafkaGatewayUtils {

    /**
     * Maps a [ConsumerRecord] to a [com.garvozo.connectors.kafka.common.rpc.KafkaRecord]
     */
    val ConsumerRecord<*, *>.kafkaRecord: KafkaRecord
        get() {
            // Header values stay as raw bytes here, unlike in pyDict.
            val headers = headers().map { KafkaHeader(it.key(), it.value()) }
            return KafkaRecord(
                    key(),
                    value(),
                    timestamp(),
                    partition(),
                    offset(),
                    headers,
            )
        }

    /**
     * Maps a [ConsumerRecord] to a PyDictionary
     */
    val ConsumerRecord<*, *>.pyDict: PyDictionary
        get() {
            // Each header becomes a (key, value) tuple. A null header value stays null through the
            // safe call and becomes Python None through java2py.
            val headers = headers().map {
                PyTuple(
                        Py.java2py(it.key()),
                        Py.java2py(it.value()?.toString(Charsets.UTF_8)),
                )
            }
            val pyHeaders = PyList()
            headers.forEach { pyHeaders.add(it) }
            val record = PyDictionary()
            record["key"] = Py.java2py(key())
            // Key and value are converted as they are, so their Python types follow whatever the
            // consumer's deserializers produced.
            record["value"] = Py.java2py(value())
            record["timestamp"] = timestamp()
            record["partition"] = partition()
            record["offset"] = offset()
            record["headers"] = pyHeaders
            return record
        }
}
