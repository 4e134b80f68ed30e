package com.garvozo.connectors.kafka.gateway.connector

import com.codahale.metrics.Meter
import com.codahale.metrics.MetricRegistry
import com.codahale.metrics.health.HealthCheck
import com.codahale.metrics.health.HealthCheckRegistry
import com.garvozo.connectors.kafka.common.connector.KafkaConnectorInfo
import com.garvozo.connectors.kafka.common.connector.KafkaConnectorStatus
import com.garvozo.connectors.kafka.common.connector.KafkaMetrics
import com.garvozo.connectors.kafka.common.eventstream.KafkaSourceConfig
import com.garvozo.connectors.kafka.common.rpc.KafkaSendRecord
import com.garvozo.connectors.kafka.gateway.SecretDecoder
import com.garvozo.connectors.kafka.gateway.connector.client.KafkaClient
import com.garvozo.connectors.kafka.gateway.connector.polling.KafkaPollLoopRunner
import com.garvozo.ignition.common.datasource.DatasourceStatus
import com.garvozo.ignition.common.licensing.LicenseState
import com.garvozo.ignition.common.util.LoggerEx
import com.garvozo.ignition.gateway.serviceconnector.ServiceConnector
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.transformLatest
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.apache.kafka.clients.producer.RecordMetadata
import org.apache.kafka.common.PartitionInfo

typealias ConsumedRecord = ConsumerRecord<Any, Any>

/**
 * This class represents a "Kafka Connector".
 * It models its state to control the lifecycle of a [KafkaClient] and handles connectivity issues.
 *
 * Once started, it will try to connect to the kafka cluster and retry once in a while if unable to do so.
 *
 * see: [InternalState]
 */
class KafkaServiceConnector(
    parentScope: CoroutineScope,
    private val enabled: Boolean,
    val name: String,
    private val description: String?,
    metrics: MetricRegistry,
    private val healthChecks: HealthCheckRegistry,
    internal val threadFactory: ThreadFactory,
    private val clientFactory: ClientFactory,
    private val certManagerHook: KafkaCertManager.LifecycleHook
) : ServiceConnector {
    /**
     * Scope that will be cancelled when the connector gets shutdown, and used to create child-scopes.
     */
    private val scope = parentScope + SupervisorJob()

    /**
     * Keeps track of the active polling loops.
     */
    internal val pollingLoops: ConcurrentHashMap<String, KafkaPollLoopRunner> by lazy(PollingLoopsInitializer)

    /**
     * Throughput meter for consumed records.
     */
    internal val consumedMeter: Meter = metrics.meter(metricName(name, "throughput.consumer"))
    private val producerMeter: Meter = metrics.meter(metricName(name, "throughput.producer"))

    // Set only in onStartup. The job runs in scope and ends when scope is cancelled.
    private var healthCheckJob: Job? = null

    /**
     * Holds the current internal state, potentially immutable client, by using an atomic [StateFlow].
     */
    private val state = MutableStateFlow<InternalState>(InternalState.Shutdown(true))

    /**
     * Health check get registered to the [HealthCheckRegistry] which handles health checks and metrics for us.
     */
    private val healthCheck = object : HealthCheck() {
        // Reads the current state without locking. Shutdown reports unhealthy even though its
        // status is CONNECTING.
        override fun check(): Result = when (val s = state.value) {
            is InternalState.Connecting -> Result.unhealthy("Connecting")
            InternalState.Disabled -> Result.unhealthy("Disabled")
            is InternalState.Faulted -> Result.unhealthy(s.error)
            is InternalState.ReConnecting -> Result.unhealthy(s.error)
            is InternalState.Running -> Result.healthy()
            is InternalState.Shutdown -> Result.unhealthy("Shutdown")
        }
    }

    private val healthCheckName = metricName(name, "status")

    override fun onStartup(licenseState: LicenseState?) {
        // health check gets registered even when the connector is disabled.
        healthChecks.register(healthCheckName, healthCheck)

        // The lock keeps startup and shutdown from interleaving, so shutdown sees either no client
        // or the one created here.
        synchronized(this) {
            val initialState = if (enabled) {
                // initialize the certManager before a client can be constructed
                certManagerHook.connectorStarted()
                // A creation failure gives Faulted with no client, and no health check job is
                // started for it.
                clientFactory.createClient()
                    .fold(
                        onSuccess = { client -> InternalState.Connecting(client) },
                        onFailure = { t -> InternalState.Faulted(null, t) }
                    )
            } else {
                InternalState.Disabled
            }
            state.value = initialState
            if (initialState is InternalState.Connecting) {
                healthCheckJob = startHealthCheck(initialState.client)
            }
        }
    }

    override fun onLicenseStateChange(licenseState: LicenseState?) = Unit

    override fun onShutdown() {
        healthChecks.unregister(healthCheckName)
        synchronized(this) {
            // Cancelling first cancels the health check, polling loops and async sends before the
            // client they use is closed below.
            scope.cancel()
            certManagerHook.connectorShutdown()
            when (val s = state.value) {
                is InternalState.Connecting -> s.client
                is InternalState.Running -> s.client
                is InternalState.ReConnecting -> s.client
                is InternalState.Faulted -> s.client
                else -> null
            }?.close()
            // Shutdown(false) counts as after startup, so callers waiting in getClientOrThrow wake
            // and fail with a shutdown error.
            state.value = InternalState.Shutdown(false)
        }
    }

    // Reads one state snapshot, so status and error always come from the same state.
    fun info(): KafkaConnectorInfo {
        val s = state.value
        return KafkaConnectorInfo(
            name = name,
            description = description ?: "",
            status = KafkaConnectorStatus(s.status.toString(), (s as? InternalState.Faulted)?.error),
            pollLoopCount = pollingLoops.size,
            metrics = KafkaMetrics(consumedMeter.oneMinuteRate, producerMeter.oneMinuteRate)
        )
    }

    fun listTopics(): List<String> = getClientOrThrow().listTopics().map { it.name() }

    /**
     * Starts polling for the given resource in a child scope of the connector.
     * Returns a handle for shutting down the polling loops.
     */
    fun startPolling(
        config: KafkaSourceConfig,
        logger: LoggerEx,
        publisher: RecordPublisher
    ): PollLoopHandle {
        // create scope for the polling to use relative to the connector scope.
        val pollScope = scope + SupervisorJob()

        // start job that will loop on state changes and launch polling loops in the pollScope.
        val startJob = pollScope.launch {
            // transformLatest cancels the work for the previous state whenever a new one arrives.
            // StateFlow drops equal values, so the health check re-setting an equal Running state
            // does not restart polling loops.
            state.transformLatest(
                PollLoopForState(
                    pollScope,
                    this@KafkaServiceConnector,
                    logger,
                    config,
                    publisher
                )
            ).collect()
        }

        // return a handle that'll cancel the flow, shutting down all the active polling loops.
        return PollLoopHandle {
            // Cancels only the collecting job; pollScope itself is not cancelled here.
            startJob.cancel()
        }
    }

    fun listTopicPartitions(
        topic: String,
        groupId: String,
        options: Map<String, String>?
    ): List<PartitionInfo> = getClientOrThrow().listTopicPartitions(topic, groupId, options)

    fun pollTopic(
        topic: String,
        groupId: String,
        sizeCutoff: Int,
        timeoutMs: Long,
        options: Map<String, String>?
    ): List<ConsumedRecord> = getClientOrThrow().pollTopic(
        topic = topic,
        groupId = groupId,
        timeoutMs = timeoutMs,
        maxRecords = sizeCutoff,
        options,
    )

    fun pollPartition(
        topic: String,
        partition: Int,
        offset: Long,
        sizeCutoff: Int,
        timeoutMs: Long,
        options: Map<String, String>?
    ): List<ConsumedRecord> = getClientOrThrow().pollPartition(
        topic = topic,
        partition = partition,
        offset = offset,
        timeoutMs = timeoutMs,
        maxRecords = sizeCutoff,
        options,
    )

    fun seekLatest(
        topic: String,
        partition: Int,
        recordCount: Int,
        options: Map<String, String>?
    ): List<ConsumedRecord> = getClientOrThrow().seekLatest(
        topic = topic,
        partition = partition,
        recordCount,
        options
    )

    suspend fun sendRecord(
        sendRecord: KafkaSendRecord
    ): RecordMetadata = getClientOrThrow().sendRecord(
        topic = sendRecord.topic,
        key = sendRecord.key,
        value = sendRecord.value,
        partition = sendRecord.partition,
        timestamp = sendRecord.timestamp,
        headerKeys = sendRecord.headerKeys,
        headerValues = sendRecord.headerValues,
        options = sendRecord.options
    ).also {
        // Marked only after the send returns; a send that throws is not counted.
        producerMeter.mark()
    }

    fun sendRecordAsync(
        sendRecord: KafkaSendRecord
    ) {
        val client = getClientOrThrow()
        // Launched in the connector scope and counted at launch, before the send completes or
        // fails. SupervisorJob keeps one failed send from cancelling sibling jobs.
        scope.launch(block = SendRecordTask(client, sendRecord))
        producerMeter.mark()
    }

    fun interface PollLoopHandle {
        fun shutdown()
    }

    /**
     * Used by the connector to report updates received from polling to other outside systems.
     */
    interface RecordPublisher {

        /**
         * Hook for handling a received batch of records, returning how the batch should be committed.
         */
        fun onRecordsReceived(records: ConsumerRecords<Any, Any>): KafkaSourceConfig.CommitType
    }

    /**
     * Models the starting and running state of the polling, producing the [KafkaClient] as part of its lifecycle.
     */
    internal sealed class InternalState(val status: DatasourceStatus, val supportsHealthCheck: Boolean) {
        data object Disabled : InternalState(DatasourceStatus.DISABLED, false)

        /**
         * [client] will be null in case a [KafkaClient] couldn't be initialized.
         */
        data class Faulted(
            val client: KafkaClient?,
            val error: Throwable
        ) : InternalState(DatasourceStatus.FAULTED, client != null)

        /**
         * When something is eventually wrong with the client, it'll move into the reconnecting state
         * and test if it's able to reach the kafka cluster.
         */
        data class ReConnecting(
            val client: KafkaClient,
            val error: Throwable
        ) : InternalState(DatasourceStatus.RECONNECTING, true)

        /**
         * Initial state when the connector starts up.
         * The health check will try to transition it into [Running].
         */
        data class Connecting(val client: KafkaClient) : InternalState(DatasourceStatus.CONNECTING, true)

        /**
         * Client is successfully running, ready for polling.
         */
        data class Running(val client: KafkaClient) : InternalState(DatasourceStatus.VALID, true)

        /**
         * Shutdown can mean it hasn't been initialized yet or it's fully shutdown.
         */
        data class Shutdown(val initial: Boolean) : InternalState(DatasourceStatus.CONNECTING, true)
    }

    /**
     * Can throw as an exception value when unable to create a kafka client for this connector.
     */
    interface ClientFactory {
        /**
         * A failure is returned rather than thrown; onStartup turns it into Faulted with no
         * client.
         */
        fun createClient(): Result<KafkaClient>

        companion object {
            fun fromSettings(
                name: String,
                settings: KafkaConnectorSettings,
                secretDecoder: SecretDecoder,
                certManager: KafkaCertManager
            ): ClientFactory {
                return SettingsClientFactory(settings, name, secretDecoder, certManager)
            }
        }
    }

    /**
     * Periodically calls listTopics and transitions [state] to Running when managing to list topics.
     */
    private fun startHealthCheck(client: KafkaClient): Job {
        return scope.launch {
            while (isActive) {
                // Each pass first moves Faulted with a client to ReConnecting and Shutdown to
                // Connecting; other states pass through unchanged.
                val startingState = state.getAndUpdate { current ->
                    when (current) {
                        is InternalState.Faulted -> {
                            if (current.client != null) {
                                InternalState.ReConnecting(current.client, current.error)
                            } else {
                                // not able to instantiate a producer for some settings issue.
                                // not starting an eventual health check.
                                current
                            }
                        }

                        is InternalState.Shutdown -> {
                            InternalState.Connecting(client)
                        }

                        else -> current
                    }
                }
                // Disabled, or Faulted without a client, ends the loop for good.
                if (!startingState.supportsHealthCheck) {
                    return@launch
                }

                // check if we can query metadata, e.g listTopics
                val newState = try {
                    client.listTopics()
                    InternalState.Running(client)
                } catch (ex: Exception) {
                    InternalState.Faulted(client, ex)
                }

                // The result is stored only if the state did not change during the check, so a
                // concurrent shutdown is not overwritten. After a lost race the loop retries at
                // once, without the 30 second wait.
                if (state.compareAndSet(startingState, newState)) {
                    // update each 30 seconds
                    delay(30_000)
                }
            }
        }
    }

    /**
     * Tries to return the running client, else throws different exceptions based on the current [InternalState]
     */
    private fun getClientOrThrow(): KafkaClient {
        // Blocks the calling thread while the state is Connecting or the initial Shutdown, that
        // is, until the first health check result or a shutdown.
        val s = runBlocking {
            AfterStartupFilterFlow(state, this@KafkaServiceConnector).first()
        }
        return when (s) {
            is InternalState.Running -> s.client
            is InternalState.Shutdown -> error("Connector shutdown. [$name]")
            InternalState.Disabled -> error("Connector disabled. [$name]")
            is InternalState.Faulted -> error("Connector faulted. [$name] ${s.error}")
            is InternalState.Connecting -> error("Connector connecting. [$name]")
            is InternalState.ReConnecting -> error("Connector reconnecting. [$name] ${s.error}")
        }
    }

    /** [InternalState] [StateFlow] isn't [DatasourceStatus.VALID] until after first the health check. */
    internal fun afterStartup(state: InternalState): Boolean {
        // Only Connecting and the initial Shutdown count as before startup. Every other state,
        // Disabled and Faulted included, lets getClientOrThrow answer at once.
        return when (state) {
            is InternalState.Shutdown -> !state.initial
            else -> state !is InternalState.Connecting
        }
    }

    companion object {
        /**
         * metricName("orders", "status") gives "connectors.kafka.orders.status"; a null metric
         * gives "connectors.kafka.orders".
         */
        fun metricName(connector: String, metric: String? = null): String {
            val postfix = metric?.let { ".$it" } ?: ""
            return "connectors.kafka.$connector$postfix"
        }
    }

    data class SettingProps(
        val name: String,
        val settings: Map<String, String>,
        val consumer: Map<String, String>,
        val producer: Map<String, String>
    )
}
