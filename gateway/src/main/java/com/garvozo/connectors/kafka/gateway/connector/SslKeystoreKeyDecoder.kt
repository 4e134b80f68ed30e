/*
 * Decodes the SSL keystore key secret into plain text using the injected secret decoder.
 */
package com.garvozo.connectors.kafka.gateway.connector

import com.garvozo.connectors.kafka.gateway.SecretDecoder
import com.garvozo.ignition.gateway.secrets.SecretConfig

internal class SslKeystoreKeyDecoder(private val decoder: SecretDecoder) : (SecretConfig) -> String? {
    override fun invoke(key: SecretConfig): String? {
        // Nothing is caught; a failing getOrThrow propagates to the caller.
        return decoder.decodeString(key).getOrThrow()
    }
}
