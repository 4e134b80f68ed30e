/*
 * Checks that KafkaSourceConfig and KafkaHandlerConfig each survive a toJson/fromJson round trip.
 * Also checks how kafkaProperties merges the source config's own fields with the user's extra
 * properties.
 */
package com.garvozo.connectors.kafka.common.eventstream

import com.garvozo.connectors.kafka.common.eventstream.KafkaSourceConfig.AutoOffsetReset
import com.garvozo.connectors.kafka.common.eventstream.KafkaSourceConfig.CommitType
import com.garvozo.connectors.kafka.common.eventstream.KafkaSourceConfig.SubscriptionType
import com.garvozo.ignition.common.expressions.ExpressionValue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout

@Timeout(30)
class KafkaConfigTest {
    /**
     * Consumer-group subscription to "orders.*" as "group-1", with max poll records 10, earliest
     * reset and synchronous commit. The first four extra properties each clash with one of those
     * fields.
     */
    private val source = KafkaSourceConfig(
        SubscriptionType.ConsumerGroup, "local", "orders.*", "group-1", 2, 42L, 250L, 10,
        AutoOffsetReset.Earliest, CommitType.Synchronous,
        listOf(
            KafkaProperty("auto.offset.reset", "none"),
            KafkaProperty("group.id", "other"),
            KafkaProperty("max.poll.records", "99"),
            KafkaProperty("enable.auto.commit", "true"),
            KafkaProperty("client.id", "me"),
        ),
    )

    @Test
    fun `source config survives a JSON round trip`() {
        assertEquals(source, KafkaSourceConfig.fromJson(source.toJson()))
    }

    @Test
    fun `user properties override auto offset reset but not group id, max poll records or disabled auto commit`() {
        // The user's "none" beats Earliest, but group.id and max.poll.records come from the
        // config's fields. Synchronous commit forces enable.auto.commit to "false". The
        // non-clashing client.id passes through unchanged.
        assertEquals(
            mapOf(
                "auto.offset.reset" to "none",
                "group.id" to "group-1",
                "max.poll.records" to "10",
                "enable.auto.commit" to "false",
                "client.id" to "me",
            ),
            source.kafkaProperties(),
        )
        // With Auto commit and no extra properties, the key is left out entirely rather than set
        // to "true".
        val auto = source.copy(commitType = CommitType.Auto, properties = emptyList()).kafkaProperties()
        assertFalse("enable.auto.commit" in auto)
    }

    @Test
    fun `partition mode sets no group id`() {
        val partition = source.copy(type = SubscriptionType.Partition, properties = emptyList())
        assertFalse("group.id" in partition.kafkaProperties())
        // fromLabel maps the display label back to the enum entry.
        assertEquals(SubscriptionType.Partition, SubscriptionType.fromLabel("Partition"))
    }

    @Test
    fun `handler config survives a JSON round trip with headers and properties`() {
        // Arguments are connector, topic, key, value, partition and timestamp, then headers and
        // properties. The empty timestamp expression must also round-trip.
        val handler = KafkaHandlerConfig(
            "local",
            ExpressionValue.expressionField("'out'"),
            ExpressionValue.expressionField("{event.key}"),
            ExpressionValue.expressionField("{event.value}"),
            ExpressionValue.expressionField("0"),
            ExpressionValue.expressionField(""),
            listOf(KafkaHandlerConfig.Header("source", ExpressionValue.expressionField("{event.metadata.topic}"))),
            listOf(KafkaProperty("linger.ms", "5")),
        )
        assertEquals(handler, KafkaHandlerConfig.fromJson(handler.toJson()))
    }
}
