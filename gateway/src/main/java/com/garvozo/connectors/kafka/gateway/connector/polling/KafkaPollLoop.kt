/*
 * Runs a Kafka consumer until it is shut down. run attaches the consumer by partition assignment
 * or group subscription, then polls repeatedly, marks each batch size on the meter and hands
 * non-empty batches to the publisher. In consumer group mode, the commit type the publisher
 * returns decides whether offsets are committed async, sync or not at all. shutdown flips the
 * shared state, wakes the blocked poll and drops the publisher. The consumer is closed when run
 * exits, so a loop runs at most once.
 */
package com.garvozo.connectors.kafka.gateway.connector.polling

import com.codahale.metrics.Meter
import com.garvozo.connectors.kafka.common.eventstream.KafkaSourceConfig
import com.garvozo.connectors.kafka.common.eventstream.KafkaSourceConfig.CommitType
import com.garvozo.connectors.kafka.common.eventstream.KafkaSourceConfig.SubscriptionType
import com.garvozo.connectors.kafka.gateway.connector.KafkaServiceConnector
import com.garvozo.ignition.common.util.LoggerEx
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.errors.WakeupException
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference
import java.util.regex.Pattern

internal class KafkaPollLoop(
    private val settings: KafkaSourceConfig,
    private val consumer: KafkaConsumer<Any, Any>,
    private val meter: Meter,
    private val logger: LoggerEx,
    initialPublisher: KafkaServiceConnector.RecordPublisher,
) {
    /**
     * Shared between run and shutdown; the compare-and-set in run lets only one call start the
     * loop.
     */
    private val state = AtomicReference(State.NotStarted)
    private var publisher: KafkaServiceConnector.RecordPublisher? = initialPublisher

    /**
     * The topic setting is read as a regular expression, so a value like orders.* subscribes to
     * every matching topic; it is compiled only when group mode first needs it.
     */
    private val topicPattern: Pattern by lazy { Pattern.compile(settings.topic) }

    fun run(): Exception? {
        // A second run, or a run after shutdown, returns null without touching the consumer.
        if (!state.compareAndSet(State.NotStarted, State.Running)) {
            logger.error("Loop was already started or shutdown.")
            return null
        }

        var result: Exception? = null

        try {
            logger.debug("Loop started. Subscribing to ${settings.topic}. mode='${settings.type.name}'")
            applySettings(consumer = consumer)
            while (state.get() == State.Running) {
                pollAndForward()
            }
        } catch (wakeup: WakeupException) {
            // Wake exceptions are ignored. We call wakeup() on our own when we're ready to shut down.
        } catch (ex: Exception) {
            // Any other failure ends the loop and is returned to the caller instead of being
            // thrown.
            result = ex
        } finally {
            // Closes the consumer on every exit path, including a swallowed wakeup.
            consumer.close()
        }

        return result
    }

    private fun pollAndForward() {
        val records = consumer.poll(Duration.ofMillis(settings.pollTimeoutMs))

        // Empty polls still mark the meter, with zero, before the early return.
        meter.mark(records.count().toLong())

        if (records.isEmpty) return

        if (logger.isTraceEnabled()) {
            logger.trace("Received records. size=${records.count()}")
        }

        publisher?.let { recordPublisher ->
            val committing = recordPublisher.onRecordsReceived(records)

            // If we're in consumer group mode we might need to handle committing the offsets,
            // if for some reason kafka auto-commit isn't turned on.
            if (settings.type == SubscriptionType.ConsumerGroup) {
                // Any other returned value commits nothing here.
                when (committing) {
                    CommitType.Async -> consumer.commitAsync()
                    CommitType.Synchronous -> consumer.commitSync()
                    else -> {}
                }
            }
        }
    }

    private enum class State {
        NotStarted,
        Running,
        Shutdown,
    }

    private fun applySettings(consumer: KafkaConsumer<Any, Any>) {
        when (settings.type) {
            SubscriptionType.Partition -> {
                val topicPartition = TopicPartition(settings.topic, settings.partition)

                consumer.assign(listOf(topicPartition))
                // Seeking to the configured offset makes each start read from that position,
                // whatever was consumed before.
                consumer.seek(topicPartition, settings.offset)
            }

            SubscriptionType.ConsumerGroup -> consumer.subscribe(topicPattern)

            else -> throw IllegalArgumentException("Unknown subscription type. type='${settings.type}'")
        }
    }

    fun shutdown(): Unit =
        run {
            val prev = state.getAndSet(State.Shutdown)

            logger.debug("Loop shutting down. previousState=$prev")
            // Makes a blocked or upcoming poll throw WakeupException, which run swallows before
            // closing the consumer.
            consumer.wakeup()
            // Clearing the publisher keeps a batch returned by an in-flight poll from being
            // forwarded.
            publisher = null
        }
}
