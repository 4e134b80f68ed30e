/*
 * Returns the keystore type unchanged; despite the nullable signature, never null.
 */
package com.garvozo.connectors.kafka.gateway.connector

internal object SslKeystoreTypeMapper : (String) -> String? {
    override fun invoke(it: String): String? {
        return it
    }
}
