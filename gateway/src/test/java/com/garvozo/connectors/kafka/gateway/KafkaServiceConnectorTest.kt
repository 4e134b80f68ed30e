/*
 * Tests a Kafka service connector's life cycle. A connector reaches VALID with its health check
 * and its consumer and producer throughput meters registered. After the service connector manager
 * shuts down, it reads CONNECTING, every health check is gone and no Kafka client thread started
 * by the test is left. A disabled connector reads DISABLED, and both an unreachable broker and a
 * password of type Vault read FAULTED.
 */
package com.garvozo.connectors.kafka.gateway

import com.garvozo.connectors.kafka.common.rpc.KafkaSendRecord
import com.garvozo.connectors.kafka.gateway.TestGateway.awaitStatus
import com.garvozo.connectors.kafka.gateway.TestGateway.connector
import com.garvozo.connectors.kafka.gateway.connector.KafkaServiceConnector
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout

/**
 * Each test method gets 90 seconds, enough for the 20-second status waits used below.
 */
@Timeout(90)
class KafkaServiceConnectorTest {

    @Test
    fun `a connector reaches Running, with its health check and meters registered, and Shutdown after with its clients closed`() {
        // Kafka's admin client and producer name their network threads with these prefixes, so the
        // set of matching names shows which clients are still open.
        fun clientThreads() = Thread.getAllStackTraces().keys.map { it.name }
            .filter { it.startsWith("kafka-admin-client-thread") || it.startsWith("kafka-producer-network-thread") }.toSet()
        // Threads left by earlier tests are recorded first and subtracted at the end, so only
        // clients opened in this test count.
        val threadsBefore = clientThreads()
        TestGateway.start().use { host ->
            val connector = host.connector("running").awaitStatus("VALID")
            // sendRecord is a suspend function, so runBlocking runs it on the test thread; a
            // record goes through the producer before the health check and meters are checked.
            runBlocking { connector.sendRecord(KafkaSendRecord("running", "running", "v")) }
            assertTrue(host.context.healthCheckRegistry.runHealthCheck(KafkaServiceConnector.metricName("running", "status")).isHealthy)
            // Meter names follow connectors.kafka.<connector name>.throughput.<consumer or
            // producer>.
            assertTrue(host.context.metricRegistry.meters.keys.containsAll(
                listOf("connectors.kafka.running.throughput.consumer", "connectors.kafka.running.throughput.producer"),
            ))
            // Shutdown runs while the host is still open, so the checks below see the state after
            // shutdown and before the host is closed.
            host.context.serviceConnectorManager.shutdown()
            assertEquals("CONNECTING", connector.info().status.status)
            assertTrue(host.context.healthCheckRegistry.names.isEmpty())
            // An empty difference means every admin and producer thread opened during this test
            // has ended.
            assertEquals(emptySet<String>(), clientThreads() - threadsBefore)
        }
    }

    @Test
    fun `a disabled connector is Disabled, an unreachable or broken one Faulted`() {
        TestGateway.start().use { host ->
            host.connector("disabled", enabled = false).awaitStatus("DISABLED")
            // Port 1 on localhost is used as a broker address; the client properties, one
            // key=value per line, lower the API and request timeouts to 1.5 and 1 second so the
            // connector faults well within awaitStatus's 20-second default.
            val unreachable = TestGateway.settings(
                """{"bootstrapServers": ["localhost:1"], "props": {"client": "default.api.timeout.ms=1500\nrequest.timeout.ms=1000"}}""",
            )
            host.connector("unreachable", unreachable).awaitStatus("FAULTED")
            // No bootstrapServers is given here, so settings() points this one at the local
            // broker, and only the Vault-typed password stands in the way.
            val broken = TestGateway.settings(
                """{"saslMechanism": "PLAIN", "username": "u", "password": {"type": "Vault", "value": "x"}}""",
            )
            val faulted = host.connector("broken", broken).awaitStatus("FAULTED")
            // The test expects the connector's fault to carry an exception whose message names
            // Vault.
            assertTrue(faulted.info().status.exception!!.message!!.contains("Vault"))
        }
    }
}
