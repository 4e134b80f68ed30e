package com.garvozo.connectors.kafka.gateway

import com.garvozo.ignition.gateway.secrets.SecretConfig

/**
 * Decodes the string value of a [SecretConfig].
 */
interface SecretDecoder {
    /**
     * Decoding failures are carried in the returned Result, so callers must unwrap it.
     */
    fun decodeString(secretConfig: SecretConfig): Result<String>
}
