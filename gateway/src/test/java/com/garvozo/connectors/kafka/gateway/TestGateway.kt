/*
 * Shared fixtures for the gateway tests. There is one lazily started local broker per JVM, and
 * hosts are started with KafkaGatewayHook as the host starts a module. Connector settings point at
 * that broker unless they name their own servers. A plain Kafka producer writes records with a
 * null header value, and a polling wait blocks until a connector reports a status. Tests import
 * the extension functions connector and awaitStatus to create connectors and wait on them.
 */
package com.garvozo.connectors.kafka.gateway

import com.garvozo.connectors.kafka.common.KafkaModule
import com.garvozo.connectors.kafka.gateway.connector.KafkaServiceConnector
import com.garvozo.ignition.gateway.model.ModuleState
import com.garvozo.stubs.GatewayHost
import com.garvozo.stubs.LocalKafkaBroker
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.header.internals.RecordHeader
import org.apache.kafka.common.serialization.StringSerializer

/** One local broker for the test JVM, and gateways started through [KafkaGatewayHook] as the host starts them. */
object TestGateway {
    /**
     * The broker starts on first use, by settings() or sendWithoutHeaderValue, and is then shared
     * by every test class in the JVM.
     */
    val broker by lazy { LocalKafkaBroker() }

    /**
     * The argument is passed to the host as the Event Streams module's state; ACTIVE by default,
     * while PENDING, FAULTED or null test the other cases.
     */
    fun start(eventStreamState: ModuleState? = ModuleState.ACTIVE) = GatewayHost(KafkaGatewayHook(), KafkaModule.MODULE_ID, eventStreamState)

    /**
     * For example, settings() gives {"bootstrapServers": ["<broker address>"]}, while JSON that
     * already has bootstrapServers keeps its own; text that is not a JSON object throws from
     * asJsonObject.
     */
    fun settings(json: String = "{}"): JsonObject =
        JsonParser.parseString(json).asJsonObject.apply { if (!has("bootstrapServers")) add("bootstrapServers", JsonParser.parseString("[\"${broker.bootstrapServers}\"]")) }

    /**
     * The default settings() is evaluated on each call, so each connector gets its own JsonObject;
     * the cast throws ClassCastException if the host creates another connector type.
     */
    fun GatewayHost.connector(name: String, settings: JsonObject = settings(), enabled: Boolean = true) =
        createConnector(KafkaModule.SERVICE_CONNECTOR_TYPE_ID, name, settings, enabled) as KafkaServiceConnector

    /** Sends a record whose [header] has no value, as a producer outside this module may. */
    fun sendWithoutHeaderValue(topic: String, key: String, value: String, header: String) =
        KafkaProducer(mapOf<String, Any>("bootstrap.servers" to broker.bootstrapServers), StringSerializer(), StringSerializer()).use {
            // get() blocks until the broker acknowledges the record, so it is stored before the
            // producer closes and before any script polls for it.
            it.send(ProducerRecord(topic, null, key, value, listOf(RecordHeader(header, null)))).get()
        }

    /** Waits until the connector reports [status]. */
    fun KafkaServiceConnector.awaitStatus(status: String, timeoutMs: Long = 20_000): KafkaServiceConnector {
        // The deadline is fixed once at entry, so the timeout counts time spent in info() as well
        // as in sleeping.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (info().status.status != status) {
            // Checked before each sleep: once the deadline passes, this throws
            // IllegalStateException naming the connector and its current status.
            check(System.currentTimeMillis() < deadline) { "Connector $name is ${info().status}, not $status" }
            Thread.sleep(50)
        }
        // The receiver is returned, so a call can be chained as in
        // host.connector(name).awaitStatus("VALID").
        return this
    }
}
