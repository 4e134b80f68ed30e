package com.garvozo.connectors.kafka.gateway.connector

import com.codahale.metrics.MetricRegistry
import com.codahale.metrics.health.HealthCheckRegistry
import com.google.common.util.concurrent.ThreadFactoryBuilder
import com.garvozo.connectors.kafka.common.KafkaModule
import com.garvozo.connectors.kafka.gateway.KafkaGatewayHook
import com.garvozo.connectors.kafka.gateway.SecretDecoder
import com.garvozo.ignition.gateway.config.DecodedResource
import com.garvozo.ignition.gateway.config.ExtensionPoint
import com.garvozo.ignition.gateway.config.ExtensionPointConfig
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.serviceconnector.ServiceConnectorExtensionPoint
import com.garvozo.ignition.gateway.serviceconnector.ServiceConnectorProfile
import com.garvozo.ignition.gateway.web.nav.ReactComponentInfo
import com.garvozo.ignition.gateway.web.nav.WebUiComponent
import java.util.Optional
import java.util.concurrent.ThreadFactory
import kotlin.io.resolve
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class KafkaServiceConnectorExtensionPoint :
    ServiceConnectorExtensionPoint<KafkaConnectorSettings, KafkaServiceConnector>(
        "kafka",
        "kafka.ServiceConnector.Name",
        "kafka.ServiceConnector.Desc",
        "com.garvozo.connectors.kafka",
    ) {

    private val logger = KafkaModule.logger(KafkaServiceConnectorExtensionPoint::class.java)
    private val scope = CoroutineScope(Dispatchers.Default)

    private lateinit var secretDecoder: SecretDecoder
    private lateinit var certManager: KafkaCertManager
    private lateinit var metrics: MetricRegistry
    private lateinit var healthChecks: HealthCheckRegistry
    private lateinit var pollLoopThreadFactory: ThreadFactory

    fun setup(context: GatewayContext) {
        secretDecoder = KafkaServiceConnectorExtensionPointSetupClosure(context)
        certManager = KafkaCertManager(context.systemManager.tempDir.resolve("kafkaCerts"), logger)
        metrics = context.metricRegistry
        healthChecks = context.healthCheckRegistry
        pollLoopThreadFactory = ThreadFactoryBuilder().setNameFormat("kafka-poll-loop-%d").build()
    }

    override fun defaultSettings(): Optional<KafkaConnectorSettings> = Optional.of(KafkaConnectorSettings())

    override fun createServiceConnector(
        decodedResource: DecodedResource<ExtensionPointConfig<ServiceConnectorProfile, *>>,
    ): KafkaServiceConnector {
        val settings = getSettings(decodedResource.config())
            .orElseThrow {
                IllegalStateException(
                    "No settings found for Kafka connector: ${decodedResource.resource().folderPath}",
                ) }

        return KafkaServiceConnector(
            scope = scope,
            enabled = decodedResource.enabled(),
            name = decodedResource.name(),
            desc = decodedResource.description(),
            metrics = metrics,
            healthChecks = healthChecks,
            pollLoopThreadFactory = pollLoopThreadFactory,
            clientFactory = KafkaServiceConnector.ClientFactory.fromSettings(
                connectorName = decodedResource.name(),
                settings = settings,
                secretDecoder = secretDecoder,
                certManager = certManager,
            ),
            lifecycleHook = certManager.createLifecycleHook(decodedResource.resource()),
        )
    }

    override fun getWebUiComponent(type: ExtensionPoint.ComponentType?): Optional<WebUiComponent> {
        return Optional.of(ReactComponentInfo("KafkaConnectors", KafkaGatewayHook.jsModule))
    }
}
