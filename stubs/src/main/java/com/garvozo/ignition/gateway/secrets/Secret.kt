// Stand-in for the platform host: secrets. Only embedded secrets, whose plaintext the config holds, can be read here.
package com.garvozo.ignition.gateway.secrets

import com.garvozo.ignition.gateway.model.GatewayContext
import java.nio.charset.Charset

data class SecretConfig(val type: String = EMBEDDED, val value: String = "") {
    companion object {
        const val EMBEDDED = "Embedded"
    }
}

class Secret private constructor(val plaintext: Plaintext) {
    class Plaintext(private val bytes: ByteArray) {
        fun getAsString(charset: Charset) = String(bytes, charset)
    }

    companion object {
        @Suppress("UNUSED_PARAMETER")
        @JvmStatic
        fun create(context: GatewayContext, config: SecretConfig): Secret {
            // Any other secret type fails here with IllegalArgumentException, while the platform
            // resolves referenced secrets through their provider.
            require(config.type == SecretConfig.EMBEDDED) { "No secret provider for type '${config.type}' in this host" }
            return Secret(Plaintext(config.value.toByteArray()))
        }
    }
}

class SecretReferenceProperty<S, R> private constructor(
    val getSecretConfig: (S) -> SecretConfig?,
    val updateSecretConfig: (S, SecretConfig?) -> S,
) {
    class Builder<S, R> {
        private var getter: (S) -> SecretConfig? = { null }
        private var updater: (S, SecretConfig?) -> S = { settings, _ -> settings }

        fun setGetSecretConfigFunction(getter: (S) -> SecretConfig?) = apply { this.getter = getter }

        fun setUpdateSecretConfigFunction(updater: (S, SecretConfig?) -> S) = apply { this.updater = updater }

        fun build() = SecretReferenceProperty<S, R>(getter, updater)
    }

    companion object {
        @JvmStatic
        fun <S, R> builder() = Builder<S, R>()
    }
}
