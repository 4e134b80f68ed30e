/*
 * Builds a KafkaClient from connector settings, which are turned into properties using the name,
 * secret decoder and cert manager.
 */
package com.garvozo.connectors.kafka.gateway.connector

import com.garvozo.connectors.kafka.gateway.SecretDecoder
import com.garvozo.connectors.kafka.gateway.connector.KafkaServiceConnector.ClientFactory
import com.garvozo.connectors.kafka.gateway.connector.client.KafkaClient

internal class SettingsClientFactory(
    private val settings: KafkaConnectorSettings,
    private val name: String,
    private val secretDecoder: SecretDecoder,
    private val certManager: KafkaCertManager,
) : ClientFactory {

    /**
     * runCatching turns any exception from building the properties or constructing the client into
     * a failed Result, so the caller gets no thrown exception.
     */
    override fun createClient(): Result<KafkaClient> = runCatching {
        val props = settings.toProps(name, secretDecoder, certManager)
        KafkaClient(props)
    }
}
