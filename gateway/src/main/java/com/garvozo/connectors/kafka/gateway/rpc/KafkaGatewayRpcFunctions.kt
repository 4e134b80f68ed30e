/*
 * Serves the Kafka RPC calls by looking up the named connector on each call, delegating to it, and
 * converting the results to the shared RPC types. Partitions become their numbers, consumed
 * records go through kafkaRecord, and send metadata goes through toMetadata. Each call that uses a
 * connector, except sendRecordAsync, runs inside runBlocking and holds its RPC thread until the
 * result is ready. Both send methods are marked as requiring READ_WRITE mutability mode; the read
 * methods carry no such mark.
 */
package com.garvozo.connectors.kafka.gateway.rpc

import com.garvozo.connectors.kafka.common.KafkaModule
import com.garvozo.connectors.kafka.common.connector.KafkaConnectorInfo
import com.garvozo.connectors.kafka.common.rpc.KafkaRecord
import com.garvozo.connectors.kafka.common.rpc.KafkaRecordMetadata
import com.garvozo.connectors.kafka.common.rpc.KafkaRpcFunctions
import com.garvozo.connectors.kafka.common.rpc.KafkaSendRecord
import com.garvozo.connectors.kafka.gateway.KafkaGatewayUtils.kafkaRecord
import com.garvozo.connectors.kafka.gateway.connector.KafkaServiceConnector
import com.garvozo.ignition.gateway.clientcomm.MutabilityMode
import com.garvozo.ignition.gateway.rpc.RpcDelegate
import com.garvozo.ignition.gateway.serviceconnector.ServiceConnectorManager
import kotlinx.coroutines.runBlocking
import org.apache.kafka.clients.producer.RecordMetadata

class KafkaGatewayRpcFunctions(private val manager: ServiceConnectorManager) : KafkaRpcFunctions {

    override fun listConnectorInfo(): List<KafkaConnectorInfo> {
        // Only connectors registered under the Kafka service connector type id are listed.
        return manager.getConnectors<KafkaServiceConnector>(KafkaModule.SERVICE_CONNECTOR_TYPE_ID).stream().map {
            it.info()
        }.toList()
    }

    override fun listTopics(connector: String): List<String> {
        return runBlocking {
            getConnector(connector).listTopics()
        }
    }

    override fun listTopicPartitions(connector: String, topic: String, groupId: String, options: Map<String, String>?): List<Int> {
        return runBlocking {
            getConnector(connector).listTopicPartitions(topic, groupId, options)
                .map { it.partition() }
        }
    }

    override fun pollTopic(
            connector: String,
            topic: String,
            groupId: String,
            sizeCutoff: Int,
            timeoutMs: Long,
            options: Map<String, String>?
    ): List<KafkaRecord> {
        return runBlocking {
            // sizeCutoff is passed before timeoutMs, the same order the settings and event stream
            // tests use when calling the connector directly.
            getConnector(connector).pollTopic(topic, groupId, sizeCutoff, timeoutMs, options)
                .map { it.kafkaRecord }
        }
    }

    override fun pollPartition(
            connector: String,
            topic: String,
            partition: Int,
            offset: Long,
            sizeCutoff: Int,
            timeoutMs: Long,
            options: Map<String, String>?
    ): List<KafkaRecord> {
        return runBlocking {
            getConnector(connector).pollPartition(topic, partition, offset, sizeCutoff, timeoutMs, options)
                .map { it.kafkaRecord }
        }
    }

    override fun seekLatest(
            connector: String,
            topic: String,
            partition: Int,
            recordCount: Int,
            options: Map<String, String>?
    ): List<KafkaRecord> {
        return runBlocking {
            getConnector(connector).seekLatest(topic, partition, recordCount, options)
                .map { it.kafkaRecord }
        }
    }

    /**
     * Marked for READ_WRITE mutability mode, like sendRecordAsync below.
     */
    @RpcDelegate.RequiredMutabilityMode(MutabilityMode.READ_WRITE)
    override fun sendRecord(sendRecord: KafkaSendRecord): KafkaRecordMetadata {
        return runBlocking {
            val connector = getConnector(sendRecord.connector)
            connector.sendRecord(sendRecord).toMetadata()
        }
    }

    @RpcDelegate.RequiredMutabilityMode(MutabilityMode.READ_WRITE)
    override fun sendRecordAsync(sendRecord: KafkaSendRecord) {
        // No runBlocking and no metadata are returned here, but an unknown connector name still
        // throws to the caller before anything is sent.
        getConnector(sendRecord.connector).sendRecordAsync(sendRecord)
    }

    private fun RecordMetadata.toMetadata(): KafkaRecordMetadata {
        return KafkaRecordMetadata(
                topic(),
                partition(),
                offset(),
                timestamp()
        )
    }

    // Looks up the named connector, failing if none is registered under that name
    private fun getConnector(name: String) = manager.getConnector(name) as KafkaServiceConnector?
            ?: throw IllegalArgumentException("No Kafka connector found with name: $name")
}
