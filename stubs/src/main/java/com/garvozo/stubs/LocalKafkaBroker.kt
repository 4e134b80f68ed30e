package com.garvozo.stubs

import org.apache.kafka.common.test.KafkaClusterTestKit
import org.apache.kafka.common.test.TestKitNodes

/**
 * A real single-node KRaft Kafka broker, started in-process on a free localhost port from Kafka's own test kit.
 */
class LocalKafkaBroker : AutoCloseable {
    private val cluster = KafkaClusterTestKit.Builder(
        TestKitNodes.Builder().setCombined(true).setNumBrokerNodes(1).setNumControllerNodes(1).build(),
    ).setConfigProp("group.initial.rebalance.delay.ms", "0")
        .setConfigProp("offsets.topic.replication.factor", "1")
        .setConfigProp("offsets.topic.num.partitions", "1")
        .build().apply {
        format()
        startup()
        waitForReadyBrokers()
    }

    val bootstrapServers: String = cluster.bootstrapServers()

    override fun close() = cluster.close()
}
