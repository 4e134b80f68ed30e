package com.garvozo.connectors.kafka.gateway.connector

internal object KafkaConnectorSettingsSslKeystoreApplyClosure : (String) -> String? {
    override fun invoke(it: String): String? {
        return it
    }
}
