/*
 * Wraps a single record send as a value of type suspend (CoroutineScope) -> Unit, so it can be
 * handed to a coroutine builder; invoking it spreads the record's fields into one
 * KafkaClient.sendRecord call.
 */
package com.garvozo.connectors.kafka.gateway.connector

import com.garvozo.connectors.kafka.common.rpc.KafkaSendRecord
import com.garvozo.connectors.kafka.gateway.connector.client.KafkaClient
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body that forwards a [KafkaSendRecord] to [KafkaClient.sendRecord].
 */
internal class SendRecordTask(
    private val client: KafkaClient,
    private val record: KafkaSendRecord,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The task completes only when this suspending call returns, and any exception it throws
        // propagates to the coroutine that runs the task.
        client.sendRecord(
            topic = record.topic,
            key = record.key,
            value = record.value,
            partition = record.partition,
            timestamp = record.timestamp,
            headerKeys = record.headerKeys,
            headerValues = record.headerValues,
            options = record.options,
        )
    }
}
