/*
 * Describes a record to send via a named connector; only connector, topic and value lack null
 * defaults.
 */
package com.garvozo.connectors.kafka.common.rpc

data class KafkaSendRecord(
    val connector: String,
    val topic: String,
    val value: Any,
    val key: Any? = null,
    val partition: Int? = null,
    val timestamp: Long? = null,
    val headerKeys: Array<String>? = null,
    val headerValues: Array<Any>? = null,
    val options: Map<String, String>? = null
)
