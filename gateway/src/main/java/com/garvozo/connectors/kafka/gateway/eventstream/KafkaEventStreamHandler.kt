/*
 * Turns each Event Streams event into a Kafka record sent through the connector named in the
 * handler config. Topic, key, value, partition, timestamp and header values come from evaluating
 * the config's expressions against the event. The config's fixed properties are passed along as
 * per-send options. handle blocks the calling thread until the send completes. The factory parses
 * each handler's JSON config into a KafkaHandlerConfig.
 */
package com.garvozo.connectors.kafka.gateway.eventstream

import com.garvozo.connectors.kafka.common.KafkaModule
import com.garvozo.connectors.kafka.common.eventstream.KafkaHandlerConfig
import com.garvozo.connectors.kafka.common.rpc.KafkaSendRecord
import com.garvozo.eventstream.gateway.Event
import com.garvozo.eventstream.gateway.EventStreamHandler
import com.garvozo.eventstream.gateway.EventStreamHandlerFactory
import com.garvozo.ignition.gateway.serviceconnector.ServiceConnectorManager
import kotlinx.coroutines.runBlocking

/**
 * Event Streams handler that evaluates the config's expressions against each event and sends the record.
 */
class KafkaEventStreamHandler(
    private val manager: ServiceConnectorManager,
    private val config: KafkaHandlerConfig,
) : EventStreamHandler {

    override fun handle(event: Event) {
        val record = KafkaSendRecord(
            config.connector,
            topic = requireNotNull(event.evaluate(config.topic)) { "The topic expression gave no topic." }.toString(),
            value = requireNotNull(event.evaluate(config.value)) { "The value expression gave no value." },
            key = event.evaluate(config.key),
            partition = event.evaluate(config.partition)?.toString()?.toInt(),
            timestamp = event.evaluate(config.timestamp)?.toString()?.toLong(),
            headerKeys = config.headers.map { it.key }.toTypedArray(),
            headerValues = config.headers.map { event.evaluate(it.value) ?: "" }.toTypedArray(),
            options = config.properties.associate { it.key to it.value },
        )
        // The connector is looked up by name for every event, so a connector that is missing at
        // handle time fails that event with IllegalArgumentException.
        runBlocking { manager.kafkaConnector(config.connector).sendRecord(record) }
    }

    companion object {
        fun createFactory(manager: ServiceConnectorManager) = EventStreamHandlerFactory(KafkaModule.EVENT_STREAM_HANDLER_ID) {
            KafkaEventStreamHandler(manager, KafkaHandlerConfig.fromJson(it))
        }
    }
}
