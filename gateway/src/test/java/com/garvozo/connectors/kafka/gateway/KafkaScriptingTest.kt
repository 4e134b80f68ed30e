/*
 * Drives every system.kafka function from one Jython script through the connector "local", against
 * the JVM's shared local broker. It then checks the error raised for an unknown connector name. A
 * failed Jython assert raises out of runScript and fails the test, and each assert prints its
 * polled value for diagnosis. The steps depend on their order, because records are sent before
 * they are polled. Separate group ids keep each poll's position independent.
 */
package com.garvozo.connectors.kafka.gateway

import com.garvozo.connectors.kafka.gateway.TestGateway.awaitStatus
import com.garvozo.connectors.kafka.gateway.TestGateway.connector
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.python.core.PyException

/**
 * Each test method gets 120 seconds, which must cover starting the broker and several polls that
 * can each wait up to 15 seconds.
 */
@Timeout(120)
class KafkaScriptingTest {

    @Test
    fun `every system kafka function runs from a script against the broker`() {
        // The script runs only after the connector reports VALID, so its first send does not race
        // the connection.
        TestGateway.start().use { host ->
            host.connector("local").awaitStatus("VALID")
            // This record, whose header has a null value, is read back in the script to check that
            // a missing header value reaches Jython as None.
            TestGateway.sendWithoutHeaderValue("no-header-value", "k", "v", "h")
            // Trace of the script: four records v1 to v4 go to partition 0 of "scripts". Group g1
            // with sizeCutoff=4 gets all four. Group g2 polled three times with sizeCutoff=1 gets
            // v1, then v2, then v3, so the group's position carries over between calls. Polling
            // from meta["offset"] + 2 gives the third and fourth records, k3 and k4. seekLatest
            // with recordCount=2 gives the last two, v3 and v4. The async send is polled from
            // offset 0 with a 15-second wait, so the record has time to arrive.
            host.scriptManager.runScript(
                """
                kafka = system.kafka
                meta = kafka.sendRecord(connector="local", topic="scripts", key="k1", value="v1", timestamp=1700000000000, headerKeys=["h1"], headerValues=["hv1"])
                assert (meta["topic"], meta["partition"], meta["timestamp"]) == ("scripts", 0, 1700000000000)
                for i in range(2, 5):
                    kafka.sendRecord("local", "scripts", "k%d" % i, "v%d" % i)

                polled = kafka.pollTopic(connector="local", topic="scripts", groupId="g1", options={"auto.offset.reset": "earliest"}, sizeCutoff=4, timeoutMs=15000)
                assert [r["value"] for r in polled] == ["v1", "v2", "v3", "v4"], polled
                assert polled[0]["headers"] == [("h1", "hv1")]
                oneByOne = [kafka.pollTopic(connector="local", topic="scripts", groupId="g2", options={"auto.offset.reset": "earliest"}, sizeCutoff=1, timeoutMs=15000) for _ in range(3)]
                assert [[r["value"] for r in p] for p in oneByOne] == [["v1"], ["v2"], ["v3"]], oneByOne
                fromOffset = kafka.pollPartition(connector="local", topic="scripts", partition=0, offset=meta["offset"] + 2, sizeCutoff=2, timeoutMs=15000)
                assert [r["key"] for r in fromOffset] == ["k3", "k4"], fromOffset
                noValue = kafka.pollPartition(connector="local", topic="no-header-value", partition=0, offset=0, sizeCutoff=1, timeoutMs=15000)
                assert [r["headers"] for r in noValue] == [[("h", None)]], noValue
                assert [r["value"] for r in kafka.seekLatest(connector="local", topic="scripts", partition=0, recordCount=2)] == ["v3", "v4"]
                assert "scripts" in kafka.listTopics(connector="local")
                assert list(kafka.listTopicPartitions(connector="local", topic="scripts", groupId="g1")) == [0]
                assert [(i["name"], "status=VALID" in i["status"]) for i in kafka.listConnectorInfo()] == [("local", True)]

                kafka.sendRecordAsync(connector="local", topic="async", key="a", value="async-value", headerKeys=["h"], headerValues=["x"])
                sent = kafka.pollPartition(connector="local", topic="async", partition=0, offset=0, sizeCutoff=1, timeoutMs=15000)
                assert [(r["key"], r["value"], r["headers"]) for r in sent] == [("a", "async-value", [("h", "x")])], sent
                """.trimIndent(),
            )
            // The connector-lookup failure reaches the test as a PyException, and only its text is
            // checked.
            val error = assertThrows(PyException::class.java) { host.scriptManager.runScript("system.kafka.listTopics(connector='nope')") }
            // The full exception text is passed as the assertion message so a mismatch shows what
            // was raised.
            assertTrue("No Kafka connector found with name: nope" in error.toString(), error.toString())
        }
    }
}
