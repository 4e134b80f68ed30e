package com.garvozo.connectors.kafka.gateway.rpc

import com.garvozo.connectors.kafka.common.connector.KafkaConnectorInfo
import com.garvozo.connectors.kafka.common.rpc.KafkaRecord
import com.garvozo.connectors.kafka.common.rpc.KafkaRecordMetadata
import com.garvozo.connectors.kafka.common.rpc.KafkaRpcFunctions
import com.garvozo.connectors.kafka.common.rpc.KafkaSendRecord
import com.garvozo.connectors.kafka.gateway.KafkaGatewayUtils
import com.garvozo.connectors.kafka.gateway.connector.KafkaServiceConnector
import com.garvozo.ignition.gateway.clientcomm.MutabilityMode
import com.garvozo.ignition.gateway.rpc.RpcDelegate
import com.garvozo.ignition.gateway.serviceconnector.ServiceConnectorManager
import kotlinx.coroutines.runBlocking
import org.apache.kafka.clients.producer.RecordMetadata

class KafkaGatewayRpcFunctions(
    private val manager: ServiceConnectorManager,
) : KafkaRpcFunctions {

    override fun listConnectorInfo(): List<KafkaConnectorInfo> =
        manager.getConnectors("kafka").stream().map { it.toConnectorInfo() }.toList()

    override fun listTopics(connector: String): List<String> = runBlocking {
        getConnector(connector).listTopics()
    }

    override fun listTopicPartitions(
        connector: String,
        topic: String,
        groupId: String,
        options: Map<String, String>?,
    ): List<Int> = runBlocking {
        getConnector(connector).listTopicPartitions(topic, groupId, options)
            .map { partitionInfo -> partitionInfo.partition() }
    }

    override fun pollTopic(
        connector: String,
        topic: String,
        groupId: String,
        options: Map<String, String>?,
    ): List<KafkaRecord> = runBlocking {
        getConnector(connector).pollTopic(topic, groupId, options).map { KafkaGatewayUtils.getKafkaRecord(it) }
    }

    override fun pollPartition(
        connector: String,
        topic: String,
        partition: Int,
        offset: Long,
        options: Map<String, String>?,
    ): List<KafkaRecord> = runBlocking {
        getConnector(connector)
            .pollPartition(topic, partition, offset, options)
            .map { KafkaGatewayUtils.getKafkaRecord(it) }
    }

    override fun seekLatest(
        connector: String,
        topic: String,
        partition: Int,
        recordCount: Int,
        options: Map<String, String>?,
    ): List<KafkaRecord> = runBlocking {
        getConnector(connector).seekLatest(topic, partition, recordCount, options).map { KafkaGatewayUtils.getKafkaRecord(it) }
    }

    @RpcDelegate.RequiredMutabilityMode(MutabilityMode.READ_WRITE)
    override fun sendRecord(sendRecord: KafkaSendRecord): KafkaRecordMetadata = runBlocking {
        getConnector(sendRecord.connector).sendRecord(sendRecord).toMetadata()
    }

    @RpcDelegate.RequiredMutabilityMode(MutabilityMode.READ_WRITE)
    override fun sendRecordAsync(sendRecord: KafkaSendRecord) {
        getConnector(sendRecord.connector).sendRecordAsync(sendRecord)
    }

    private fun RecordMetadata.toMetadata() = KafkaRecordMetadata(topic(), partition(), offset(), timestamp())

    private fun getConnector(name: String): KafkaServiceConnector =
        (manager.getConnector(name) as KafkaServiceConnector?)
            ?: throw IllegalArgumentException("No Kafka connector found with name: $name")
}
