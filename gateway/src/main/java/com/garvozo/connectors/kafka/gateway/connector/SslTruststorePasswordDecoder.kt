/*
 * Decodes the SSL truststore password secret into plain text using the injected secret decoder.
 */
package com.garvozo.connectors.kafka.gateway.connector

import com.garvozo.connectors.kafka.gateway.SecretDecoder
import com.garvozo.ignition.gateway.secrets.SecretConfig

internal class SslTruststorePasswordDecoder(private val decoder: SecretDecoder) : (SecretConfig) -> String? {
    override fun invoke(password: SecretConfig): String? {
        // No fallback here: whatever getOrThrow yields or throws reaches the caller.
        return decoder.decodeString(password).getOrThrow()
    }
}
