package com.garvozo.connectors.kafka.gateway.connector

internal object KafkaConnectorSettingsToPropsClosure : (String) -> CharSequence {

    override fun invoke(it: String): CharSequence {
        return it.trim()
    }

}
