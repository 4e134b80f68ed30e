/*
 * End-to-end tests that start a test gateway with a broker, wait for the connector "local" to
 * become VALID, and route records through a stream. The stream's Kafka source reads one topic, and
 * its Kafka handler writes each event to another. The handler copies the key and value and adds a
 * "from" header holding the source topic, so read can check all three. Streams and gateways are
 * closed by use, and each test times out after 120 seconds.
 */
package com.garvozo.connectors.kafka.gateway

import com.garvozo.connectors.kafka.common.KafkaModule
import com.garvozo.connectors.kafka.common.rpc.KafkaSendRecord
import com.garvozo.connectors.kafka.gateway.TestGateway.awaitStatus
import com.garvozo.connectors.kafka.gateway.TestGateway.connector
import com.garvozo.connectors.kafka.gateway.connector.KafkaServiceConnector
import com.garvozo.eventstream.gateway.EventStreamManager
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.apache.kafka.clients.admin.Admin
import org.apache.kafka.common.TopicPartition
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout

@Timeout(120)
class KafkaEventStreamTest {

    /**
     * The topic expression is a quoted literal. The single entry in properties is passed to the
     * handler as per-send options.
     */
    private fun stream(source: String, outTopic: String) = JsonParser.parseString(
        """
        {"source": {"type": "${KafkaModule.EVENT_STREAM_SOURCE_ID}", "config": $source},
         "handlers": [{"type": "${KafkaModule.EVENT_STREAM_HANDLER_ID}", "config": {
            "connector": "local",
            "topic": {"type": "EXPRESSION", "data": "'$outTopic'"},
            "key": {"type": "EXPRESSION", "data": "{event.key}"},
            "value": {"type": "EXPRESSION", "data": "{event.value}"},
            "headers": [{"key": "from", "value": {"type": "EXPRESSION", "data": "{event.metadata.topic}"}}],
            "properties": [{"key": "linger.ms", "value": "0"}]}}]}
        """,
    ).asJsonObject

    /**
     * Each value is sent with the key "k-" plus the value, and the call blocks until every send
     * completes.
     */
    private fun KafkaServiceConnector.send(topic: String, vararg values: String) = runBlocking {
        values.forEach { sendRecord(KafkaSendRecord("local", topic, it, key = "k-$it")) }
    }

    private fun KafkaServiceConnector.read(topic: String, count: Int) =
        pollPartition(topic, 0, 0, count, 15_000, null).map { Triple(it.key(), it.value(), String(it.headers().lastHeader("from").value())) }

    @Test
    fun `a stream reads topic A and writes topic B, committing the group's offsets synchronously`() {
        TestGateway.start().use { host ->
            val connector = host.connector("local").awaitStatus("VALID")
            connector.send("stream-a", "one", "two")
            // Earliest lets the group "es" read the two records sent before the stream started.
            val source = """{"connector": "local", "topic": "stream-a", "groupId": "es", "autoOffsetReset": "Earliest", "commitType": "Synchronous"}"""
            EventStreamManager.get(host.context).startStream(stream(source, "stream-b")).use {
                assertEquals(listOf(Triple("k-one", "one", "stream-a"), Triple("k-two", "two", "stream-a")), connector.read("stream-b", 2))
                Admin.create(mapOf("bootstrap.servers" to TestGateway.broker.bootstrapServers)).use { admin ->
                    val deadline = System.currentTimeMillis() + 10_000
                    // A committed offset names the next record to read, so after offsets 0 and 1
                    // it is 2. It is polled every 50 ms for up to 10 seconds because the commit
                    // can show up after the output records do.
                    fun committed() = admin.listConsumerGroupOffsets("es").partitionsToOffsetAndMetadata().get()[TopicPartition("stream-a", 0)]?.offset()
                    while (committed() != 2L && System.currentTimeMillis() < deadline) Thread.sleep(50)
                    assertEquals(2L, committed())
                }
            }
        }
    }

    @Test
    fun `partition mode starts at its offset`() {
        TestGateway.start().use { host ->
            val connector = host.connector("local").awaitStatus("VALID")
            connector.send("stream-p", "zero", "one", "two")
            // The third record comes from TestGateway.sendWithoutHeaderValue, and expecting it in
            // the output checks that the stream carries it on like the others.
            TestGateway.sendWithoutHeaderValue("stream-p", "k-three", "three", "h")
            // Offset 1 skips "zero", which is why the output starts at "one".
            val source = """{"type": "Partition", "connector": "local", "topic": "stream-p", "partition": 0, "offset": 1}"""
            EventStreamManager.get(host.context).startStream(stream(source, "stream-q")).use {
                assertEquals(listOf(Triple("k-one", "one", "stream-p"), Triple("k-two", "two", "stream-p"), Triple("k-three", "three", "stream-p")), connector.read("stream-q", 3))
                // While the stream runs, the connector reports exactly one poll loop.
                assertEquals(1, connector.info().pollLoopCount)
            }
        }
    }
}
