/*
 * Registers Kafka as a service connector type with the gateway. It builds one
 * KafkaServiceConnector per configured resource, supplies default settings and the settings web
 * UI, and declares which settings fields hold secrets. setup must run with the gateway context
 * before any createServiceConnector call, because it fills the lateinit secret decoder, cert
 * manager, registries and poll-thread factory. Every connector made here shares those objects and
 * one coroutine scope. The init block runs at construction, before setup, and registers the secret
 * reference properties by key, so the platform can read and replace each secret in a settings
 * object.
 */
package com.garvozo.connectors.kafka.gateway.connector

import com.codahale.metrics.MetricRegistry
import com.codahale.metrics.health.HealthCheckRegistry
import com.google.common.util.concurrent.ThreadFactoryBuilder
import com.garvozo.connectors.kafka.common.KafkaModule
import com.garvozo.connectors.kafka.gateway.KafkaGatewayHook
import com.garvozo.connectors.kafka.gateway.SecretDecoder
import com.garvozo.ignition.common.util.LoggerEx
import com.garvozo.ignition.gateway.config.DecodedResource
import com.garvozo.ignition.gateway.config.ExtensionPoint
import com.garvozo.ignition.gateway.config.ExtensionPointConfig
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.secrets.Secret
import com.garvozo.ignition.gateway.secrets.SecretConfig
import com.garvozo.ignition.gateway.secrets.SecretReferenceProperty
import com.garvozo.ignition.gateway.serviceconnector.ServiceConnectorExtensionPoint
import com.garvozo.ignition.gateway.serviceconnector.ServiceConnectorProfile
import com.garvozo.ignition.gateway.web.nav.ReactComponentInfo
import com.garvozo.ignition.gateway.web.nav.WebUiComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import java.nio.charset.StandardCharsets
import java.util.Optional
import java.util.concurrent.ThreadFactory

class KafkaServiceConnectorExtensionPoint :
    ServiceConnectorExtensionPoint<KafkaConnectorSettings, KafkaServiceConnector>(
        KafkaModule.SERVICE_CONNECTOR_TYPE_ID,
        "kafka.ServiceConnector.Name",
        "kafka.ServiceConnector.Desc",
        KafkaModule.MODULE_ID,
    ) {
    private val logger: LoggerEx = KafkaModule.logger(KafkaServiceConnectorExtensionPoint::class.java)
    /**
     * The parent scope handed to every connector this extension point creates, running on the
     * Default dispatcher.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    /**
     * Reading any of these lateinit fields before setup has run throws
     * UninitializedPropertyAccessException, so createServiceConnector depends on setup having been
     * called first.
     */
    private lateinit var secretDecoder: SecretDecoder
    private lateinit var certManager: KafkaCertManager

    private lateinit var metrics: MetricRegistry
    private lateinit var healthChecks: HealthCheckRegistry
    private lateinit var pollLoopThreadFactory: ThreadFactory

    fun setup(context: GatewayContext) {
        secretDecoder =
            object : SecretDecoder {
                // runCatching turns a missing or undecodable secret into Result.failure instead of
                // throwing, which leaves the caller to decide how to report it; the plaintext
                // bytes are read as UTF-8.
                override fun decodeString(config: SecretConfig): Result<String> {
                    return runCatching {
                        Secret.create(context, config).plaintext.getAsString(StandardCharsets.UTF_8)
                    }
                }
            }

        // One cert manager writes into the kafkaCerts folder under the gateway's temp dir and is
        // shared by all connectors; each connector gets its own lifecycle hook for its resource in
        // createServiceConnector.
        certManager =
            KafkaCertManager(
                tempFolder = context.systemManager.tempDir.resolve("kafkaCerts"),
                logger = logger,
            )

        metrics = context.metricRegistry

        healthChecks = context.healthCheckRegistry
        // Guava numbers the threads of this one factory in creation order, starting from 0
        // (kafka-poll-loop-0, kafka-poll-loop-1, and so on). Because the factory is shared, the
        // numbers run across all connectors, not per connector.
        pollLoopThreadFactory = ThreadFactoryBuilder().setNameFormat("kafka-poll-loop-%d").build()
    }

    override fun defaultSettings(): Optional<KafkaConnectorSettings> {
        // The default settings are always present: a KafkaConnectorSettings built with all its
        // parameter defaults.
        return Optional.of(KafkaConnectorSettings())
    }

    override fun createServiceConnector(
        decodedResource: DecodedResource<ExtensionPointConfig<ServiceConnectorProfile, *>>,
    ): KafkaServiceConnector {
        val settings =
            getSettings(decodedResource.config()).orElseThrow {
                IllegalStateException(
                    "No settings found for Kafka connector: " + decodedResource.resource().folderPath,
                )
            }

        val factory =
            KafkaServiceConnector.ClientFactory.fromSettings(
                name = decodedResource.name(),
                settings = settings,
                secretDecoder = secretDecoder,
                certManager = certManager,
            )

        return KafkaServiceConnector(
            parentScope = scope,
            enabled = decodedResource.enabled(),
            name = decodedResource.name(),
            description = decodedResource.description(),
            metrics = metrics,
            healthChecks = healthChecks,
            threadFactory = pollLoopThreadFactory,
            clientFactory = factory,
            certManagerHook = certManager.createLifecycleHook(decodedResource.resource()),
        )
    }

    /**
     * componentType is ignored, so every type, including null, gets the same KafkaConnectors React
     * component from the gateway hook's JS module.
     */
    override fun getWebUiComponent(componentType: ExtensionPoint.ComponentType?): Optional<WebUiComponent> {
        return Optional.of(
            ReactComponentInfo(
                "KafkaConnectors",
                KafkaGatewayHook.jsModule,
            ),
        )
    }

    init {
        // Each key pairs a getter and an updater for one secret field. The updater's !! throws a
        // NullPointerException if the platform passes a null secret. The settings test applies
        // values in registration order and expects password, ssl.keyPassword,
        // ssl.keystore.password, ssl.keystore.key and ssl.truststore.password in that order.
        addReferenceProperty(
            "password",
            SecretReferenceProperty.builder<KafkaConnectorSettings, ExtensionPointConfig<ServiceConnectorProfile, KafkaConnectorSettings>>()
                .setGetSecretConfigFunction { resource -> resource.password }
                .setUpdateSecretConfigFunction { resource, secret -> resource.setPassword(secret!!) }
                .build(),
        )

        addReferenceProperty(
            "ssl.keyPassword",
            SecretReferenceProperty.builder<KafkaConnectorSettings, ExtensionPointConfig<ServiceConnectorProfile, KafkaConnectorSettings>>()
                .setGetSecretConfigFunction { resource -> resource.ssl.keyPassword }
                .setUpdateSecretConfigFunction { resource, secret -> resource.setSslKeyPassword(secret!!) }
                .build(),
        )

        addReferenceProperty(
            "ssl.keystore.password",
            SecretReferenceProperty.builder<KafkaConnectorSettings, ExtensionPointConfig<ServiceConnectorProfile, KafkaConnectorSettings>>()
                .setGetSecretConfigFunction { resource -> resource.ssl.keystore.password }
                .setUpdateSecretConfigFunction { resource, secret -> resource.setSslKeystorePassword(secret!!) }
                .build(),
        )

        addReferenceProperty(
            "ssl.keystore.key",
            SecretReferenceProperty.builder<KafkaConnectorSettings, ExtensionPointConfig<ServiceConnectorProfile, KafkaConnectorSettings>>()
                .setGetSecretConfigFunction { resource -> resource.ssl.keystore.key }
                .setUpdateSecretConfigFunction { resource, secret -> resource.setSslKeystoreKey(secret!!) }
                .build(),
        )

        addReferenceProperty(
            "ssl.truststore.password",
            SecretReferenceProperty.builder<KafkaConnectorSettings, ExtensionPointConfig<ServiceConnectorProfile, KafkaConnectorSettings>>()
                .setGetSecretConfigFunction { resource -> resource.ssl.truststore.password }
                .setUpdateSecretConfigFunction { resource, secret -> resource.setSslTruststorePassword(secret!!) }
                .build(),
        )
    }
}
