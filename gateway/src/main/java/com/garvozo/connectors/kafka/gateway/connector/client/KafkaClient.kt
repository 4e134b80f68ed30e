/*
 * Wraps Kafka's Java clients for one connector's settings. Topics are listed through a lazily
 * built admin client. Sends go through a lazily built shared producer, or through a one-off
 * producer when per-call options are given. Every read builds a new consumer that is closed when
 * the call returns. Client configs are merged as settings, then the role's props, then per-call
 * options, so later maps win on duplicate keys. Consumers read keys and values as strings, while
 * sends serialize each object by its runtime class through KafkaUtil.
 */
package com.garvozo.connectors.kafka.gateway.connector.client

import com.garvozo.connectors.kafka.common.KafkaUtil
import com.garvozo.connectors.kafka.common.connector.KafkaSerialization
import com.garvozo.connectors.kafka.gateway.connector.ConsumedRecord
import com.garvozo.connectors.kafka.gateway.connector.KafkaServiceConnector
import org.apache.kafka.clients.admin.Admin
import org.apache.kafka.clients.admin.TopicListing
import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.clients.producer.RecordMetadata
import org.apache.kafka.common.PartitionInfo
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.header.internals.RecordHeader
import org.apache.kafka.common.serialization.ByteArraySerializer
import org.apache.kafka.common.serialization.Deserializer
import java.time.Duration

/**
 * The Kafka clients of one connector: an admin client and a producer shared by all calls, and a consumer per call.
 */
class KafkaClient(private val props: KafkaServiceConnector.SettingProps) {

    /**
     * Keeping the Lazy itself, and not only the delegated value, lets close check isInitialized
     * without building a client just to close it. Kotlin's default lazy mode is synchronized, so
     * concurrent first callers share a single instance.
     */
    private val lazyAdmin = lazy { Admin.create(props.settings) }
    private val admin by lazyAdmin

    private val lazyProducer = lazy { createProducer(null) }
    private val producer by lazyProducer

    /** Closes the admin client and the shared producer, where they were made. */
    fun close() = listOf(lazyAdmin, lazyProducer).filter { it.isInitialized() }.forEach { it.value.close() }

    /**
     * Blocks on the admin future; a broker failure surfaces as an ExecutionException.
     */
    fun listTopics(): Collection<TopicListing> = admin.listTopics().listings().get()

    fun listTopicPartitions(topic: String, groupId: String, options: Map<String, String>?): List<PartitionInfo> =
        createConsumer(options.orEmpty() + (ConsumerConfig.GROUP_ID_CONFIG to groupId)).use { it.partitionsFor(topic) }

    fun pollTopic(
        topic: String,
        groupId: String,
        timeoutMs: Long,
        maxRecords: Int,
        options: Map<String, String>?,
    ): List<ConsumedRecord> = createConsumer(options.orEmpty() + (ConsumerConfig.GROUP_ID_CONFIG to groupId)).use { consumer ->
        consumer.subscribe(listOf(topic))
        consumer.pollFor(timeoutMs, maxRecords)
    }

    fun pollPartition(
        topic: String,
        partition: Int,
        offset: Long,
        timeoutMs: Long,
        maxRecords: Int,
        options: Map<String, String>?,
    ): List<ConsumedRecord> = createConsumer(options.orEmpty()).use { consumer ->
        val topicPartition = TopicPartition(topic, partition)
        // assign, unlike subscribe, reads exactly this partition with no group rebalance, and seek
        // then sets where reading starts.
        consumer.assign(listOf(topicPartition))
        consumer.seek(topicPartition, offset)
        consumer.pollFor(timeoutMs, maxRecords)
    }

    /**
     * Reads the last [recordCount] records of the partition, up to its end offset at the time of the call.
     */
    fun seekLatest(topic: String, partition: Int, recordCount: Int, options: Map<String, String>?): List<ConsumedRecord> =
        createConsumer(options.orEmpty()).use { consumer ->
            val topicPartition = TopicPartition(topic, partition)
            consumer.assign(listOf(topicPartition))
            // Worked example: with a beginning offset of 5 and an end of 20, recordCount 10 gives
            // start max(5, 10) = 10 and reads offsets 10 to 19. recordCount 30 gives start 5.
            // recordCount 0 makes start equal end, so the loop never polls and the list is empty.
            val end = consumer.endOffsets(listOf(topicPartition)).getValue(topicPartition)
            val start = maxOf(consumer.beginningOffsets(listOf(topicPartition)).getValue(topicPartition), end - recordCount)
            consumer.seek(topicPartition, start)
            val records = mutableListOf<ConsumedRecord>()
            // The loop ends once the position reaches the end offset captured above. The filter
            // drops records produced after the call began, which a poll can return alongside the
            // older ones.
            while (consumer.position(topicPartition) < end) {
                records += consumer.poll(Duration.ofMillis(POLL_STEP_MS)).filter { it.offset() < end }
            }
            records
        }

    /**
     * Sends a record; the key, value and header serializers are chosen by the type of each value.
     */
    fun sendRecord(
        topic: String,
        key: Any?,
        value: Any,
        partition: Int?,
        timestamp: Long?,
        headerKeys: Array<String>?,
        headerValues: Array<Any>?,
        options: Map<String, String>?,
    ): RecordMetadata {
        // A null key stays null. Any other object is serialized by the serializer KafkaUtil picks
        // for its runtime class.
        fun serialize(data: Any?) = data?.let { KafkaUtil.getSerializer(it::class).serialize(topic, it) }

        // zip stops at the shorter array, so three keys with two values give two headers.
        val headers = headerKeys.orEmpty().zip(headerValues.orEmpty()) { k, v -> RecordHeader(k, serialize(v)) }
        val record = ProducerRecord(topic, partition, timestamp, serialize(key), serialize(value), headers)
        // Null or empty options reuse the shared producer. Any other options build a producer just
        // for this call, which is closed once the send has been acknowledged.
        return if (options.isNullOrEmpty()) {
            // get blocks until the broker acknowledges the record, and a send failure is thrown as
            // an ExecutionException.
            producer.send(record).get()
        } else {
            createProducer(options).use { it.send(record).get() }
        }
    }

    /**
     * A consumer of the connector's settings, its consumer settings and then [overrides].
     */
    @Suppress("UNCHECKED_CAST")
    fun createConsumer(overrides: Map<String, String>): KafkaConsumer<Any, Any> = KafkaConsumer(
        props.settings + props.consumer + overrides,
        KafkaSerialization.String.serde.deserializer() as Deserializer<Any>,
        KafkaSerialization.String.serde.deserializer() as Deserializer<Any>,
    )

    private fun createProducer(options: Map<String, String>?) =
        KafkaProducer(props.settings + props.producer + options.orEmpty(), ByteArraySerializer(), ByteArraySerializer())

    private fun KafkaConsumer<Any, Any>.pollFor(timeoutMs: Long, maxRecords: Int): List<ConsumedRecord> {
        // Worked example: with timeoutMs 1000 and maxRecords 10, each poll waits at most the time
        // still left before the deadline. If polls return 8 and then 5 records, the loop stops at
        // 13 and three are extra. A timeoutMs of 0 or less returns an empty list without polling.
        val deadline = System.currentTimeMillis() + timeoutMs
        val records = mutableListOf<ConsumedRecord>()
        while (records.size < maxRecords) {
            val remaining = deadline - System.currentTimeMillis()
            if (remaining <= 0) break
            records += poll(Duration.ofMillis(remaining))
        }
        // records past maxRecords are handed back: seek to the first of them, so their offsets are not committed
        records.drop(maxRecords).reversed().forEach { seek(TopicPartition(it.topic(), it.partition()), it.offset()) }
        return records.take(maxRecords)
    }

    private companion object {
        /**
         * Each poll in seekLatest waits up to this long before the loop checks the position again.
         */
        const val POLL_STEP_MS = 500L
    }
}
