/*
 * Declares the RPC contract, registered under package id "connection.kafka", for listing
 * connectors, topics and partitions, reading records by consumer group, by partition offset or
 * from the newest end of a partition, and sending records. Nullable option maps let callers omit
 * extra settings.
 */
package com.garvozo.connectors.kafka.common.rpc

import com.garvozo.connectors.kafka.common.connector.KafkaConnectorInfo
import com.garvozo.ignition.common.rpc.RpcInterface

@RpcInterface(packageId = "connection.kafka")
interface KafkaRpcFunctions {
    fun listConnectorInfo(): List<KafkaConnectorInfo>

    /**
     * Lists the topics available on `connector`.
     */
    fun listTopics(connector: String): List<String>

    /**
     * Lists the partitions of `topic` on `connector` for `groupId`.
     */
    fun listTopicPartitions(connector: String, topic: String, groupId: String, options: Map<String, String>?): List<Int>

    /**
     * sizeCutoff and timeoutMs travel as plain numbers, so any defaults must be chosen by the
     * caller before this call.
     */
    fun pollTopic(
        connector: String,
        topic: String,
        groupId: String,
        sizeCutoff: Int,
        timeoutMs: Long,
        options: Map<String, String>?,
    ): List<KafkaRecord>

    fun pollPartition(
        connector: String,
        topic: String,
        partition: Int,
        offset: Long,
        sizeCutoff: Int,
        timeoutMs: Long,
        options: Map<String, String>?,
    ): List<KafkaRecord>

    fun seekLatest(connector: String, topic: String, partition: Int, recordCount: Int, options: Map<String, String>?): List<KafkaRecord>

    fun sendRecord(sendRecord: KafkaSendRecord): KafkaRecordMetadata

    /**
     * Unlike sendRecord, this returns nothing, so the caller gets no metadata or send outcome
     * back.
     */
    fun sendRecordAsync(sendRecord: KafkaSendRecord)
}
