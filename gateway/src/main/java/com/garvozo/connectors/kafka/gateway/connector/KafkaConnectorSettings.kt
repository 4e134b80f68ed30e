/*
 * Holds a Kafka connector's settings and turns them into Kafka client property maps. toProps
 * writes fixed defaults, the security protocol and the SASL mechanism, then an optional JAAS login
 * line built from the username and the decoded password. It then adds certificate file locations
 * from KafkaCertManager, the nested Ssl, Keystore and Truststore values, and finally free-form
 * client overrides. Consumer and producer overrides go into their own maps. The set methods return
 * copies with one secret swapped in, so an instance is never changed in place.
 */
package com.garvozo.connectors.kafka.gateway.connector

import com.garvozo.connectors.kafka.common.KafkaUtil
import com.garvozo.connectors.kafka.gateway.SecretDecoder
import com.garvozo.ignition.common.resourcecollection.Resource
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DescriptionKey
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ListType
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.NonSecret
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required
import com.garvozo.ignition.gateway.secrets.SecretConfig
import kotlin.jvm.optionals.getOrNull
import org.apache.kafka.clients.CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG
import org.apache.kafka.clients.CommonClientConfigs.CLIENT_DNS_LOOKUP_CONFIG
import org.apache.kafka.clients.CommonClientConfigs.SECURITY_PROTOCOL_CONFIG
import org.apache.kafka.clients.consumer.ConsumerConfig.SESSION_TIMEOUT_MS_CONFIG
import org.apache.kafka.clients.producer.ProducerConfig.ACKS_CONFIG
import org.apache.kafka.common.config.SaslConfigs
import org.apache.kafka.common.config.SslConfigs
import org.apache.kafka.common.security.auth.SecurityProtocol

/**
 * The defaults let an empty instance be built: no servers, GSSAPI, PLAINTEXT and no credentials,
 * so the annotations carry the required-field rules for the settings schema.
 */
data class KafkaConnectorSettings(
    @Required
    @ListType(String::class)
    @DescriptionKey("KafkaConnectorSettings.BootstrapServers.Desc")
    val bootstrapServers: List<String> = emptyList(),
    @Required
    @DescriptionKey("KafkaConnectorSettings.SaslMechanism.Desc")
    val saslMechanism: String = "GSSAPI",
    @Required
    @DescriptionKey("KafkaConnectorSettings.SecurityProtocol.Desc")
    val securityProtocol: SecurityProtocol = SecurityProtocol.PLAINTEXT,
    @DescriptionKey("KafkaConnectorSettings.Username.Desc")
    val username: String? = null,
    @DescriptionKey("KafkaConnectorSettings.Password.Desc")
    val password: SecretConfig? = null,

    val ssl: Ssl = Ssl(),
    val props: Props = Props(),
) {

    // builds the connection properties, which include certificate paths if they exist
    fun toProps(name: String, decoder: SecretDecoder, certManager: KafkaCertManager): KafkaServiceConnector.SettingProps {
        val propMap = mutableMapOf<String, String>()
        // Each entry passes through BootstrapServerTrimmer before joining, so ["a:9092", "b:9092"]
        // becomes "a:9092,b:9092", and an empty list yields an empty string.
        propMap[BOOTSTRAP_SERVERS_CONFIG] = bootstrapServers.joinToString(",", transform = BootstrapServerTrimmer)
        propMap[CLIENT_DNS_LOOKUP_CONFIG] = "use_all_dns_ips"
        propMap[SESSION_TIMEOUT_MS_CONFIG] = "45000"
        propMap[ACKS_CONFIG] = "all"
        // The enum name is written as is, for example SASL_SSL.
        propMap[SECURITY_PROTOCOL_CONFIG] = securityProtocol.name
        propMap[SaslConfigs.SASL_MECHANISM] = saslMechanism

        // Both a non-blank username and a password are needed, and getOrThrow lets a decoding
        // failure escape toProps.
        if (!username.isNullOrBlank() && password != null) {
            val decodedPassword = decoder.decodeString(password).getOrThrow()
            // Only PLAIN and SCRAM-SHA-256 produce a JAAS line, so other mechanisms such as the
            // default GSSAPI leave it unset even though the password was decoded; a username
            // o'neil is written as o\'neil.
            when (saslMechanism) {
                "PLAIN" ->
                    "org.apache.kafka.common.security.plain.PlainLoginModule required username='${username.jaasEscaped()}' password='${decodedPassword.jaasEscaped()}';"
                "SCRAM-SHA-256" ->
                    "org.apache.kafka.common.security.scram.ScramLoginModule required username='${username.jaasEscaped()}' password='${decodedPassword.jaasEscaped()}';"
                else -> {
                    null
                }
            }?.let { propMap[SaslConfigs.SASL_JAAS_CONFIG] = it }
        }

        // Order matters, because later writes replace earlier values for the same key, so client
        // overrides applied after this can replace any default above, bootstrap servers included.
        applySslCerts(propMap, name, certManager)
        ssl.apply(propMap, decoder)
        // If the client string fails to parse, toKeyPairs gives an empty Optional and no override
        // is applied, with no error raised.
        props.client?.let { client -> KafkaUtil.toKeyPairs(client).getOrNull()?.forEach { propMap[it.first] = it.second } }

        // These stay separate from the shared map so each applies to only one client kind, and
        // with toMap the last of any duplicate keys wins.
        val consumerProps = props.consumer?.let { KafkaUtil.toKeyPairs(it).getOrNull()?.toMap() } ?: emptyMap()
        val producerProps = props.producer?.let { KafkaUtil.toKeyPairs(it).getOrNull()?.toMap() } ?: emptyMap()

        return KafkaServiceConnector.SettingProps(name, propMap.toMap(), consumerProps, producerProps)
    }

    // each gives these settings with the secret that a secret reference property hands in
    fun setPassword(secret: SecretConfig) = copy(password = secret)
    /**
     * Nested copies keep every other SSL, keystore and truststore field as it was.
     */
    fun setSslKeyPassword(secret: SecretConfig) = copy(ssl = ssl.copy(keyPassword = secret))
    fun setSslKeystorePassword(secret: SecretConfig) = copy(ssl = ssl.copy(keystore = ssl.keystore.copy(password = secret)))
    fun setSslKeystoreKey(secret: SecretConfig) = copy(ssl = ssl.copy(keystore = ssl.keystore.copy(key = secret)))
    fun setSslTruststorePassword(secret: SecretConfig) = copy(ssl = ssl.copy(truststore = ssl.truststore.copy(password = secret)))

    private fun applySslCerts(propMap: MutableMap<String, String>, name: String, certManager: KafkaCertManager) {
        // A location is written only when the cert manager returns a path for this connector name.
        certManager.getKeystorePath(name)?.let { propMap["ssl.keystore.location"] = it }
        certManager.getTruststorePath(name)?.let { propMap["ssl.truststore.location"] = it }
    }

    data class Ssl(
        @DescriptionKey("KafkaConnectorSettings.SSL.Protocol.Desc")
        val protocol: String = "TLSv1.3",
        @DescriptionKey("KafkaConnectorSettings.SSL.KeyPassword.Desc")
        val keyPassword: SecretConfig? = null,
        @NonSecret
        val keystore: Keystore = Keystore(),
        val truststore: Truststore = Truststore(),
    ) {
        /**
         * The protocol is always written, TLSv1.3 by default, while each secret-backed key is
         * written only when maybeSet gets a value.
         */
        fun apply(props: MutableMap<String, String>, decoder: SecretDecoder) {
            props[SslConfigs.SSL_PROTOCOL_CONFIG] = protocol
            props.maybeSet(SslConfigs.SSL_KEY_PASSWORD_CONFIG, keyPassword, SslKeyPasswordDecoder(decoder))

            keystore.apply(props, decoder)
            truststore.apply(props, decoder)
        }

        data class Keystore(
            @DescriptionKey("KafkaConnectorSettings.SSL.KeyStore.Type.Desc")
            val type: String? = null,
            @DescriptionKey("KafkaConnectorSettings.SSL.KeyStore.Password.Desc")
            val password: SecretConfig? = null,
            @DescriptionKey("KafkaConnectorSettings.SSL.KeyStore.Key.Desc")
            val key: SecretConfig? = null,
        ) {
            fun apply(props: MutableMap<String, String>, decoder: SecretDecoder) {
                // The raw type string goes through SslKeystoreTypeMapper, and a null result leaves
                // the type key unset.
                props.maybeSet(SslConfigs.SSL_KEYSTORE_TYPE_CONFIG, type, SslKeystoreTypeMapper)
                props.maybeSet(SslConfigs.SSL_KEYSTORE_PASSWORD_CONFIG, password, SslKeystorePasswordDecoder(decoder))
                props.maybeSet(SslConfigs.SSL_KEYSTORE_KEY_CONFIG, key, SslKeystoreKeyDecoder(decoder))
            }
        }

        data class Truststore(
            @DescriptionKey("KafkaConnectorSettings.SSL.TrustStore.Password.Desc")
            val password: SecretConfig? = null,
        ) {
            fun apply(props: MutableMap<String, String>, decoder: SecretDecoder) {
                props.maybeSet(SslConfigs.SSL_TRUSTSTORE_PASSWORD_CONFIG, password, SslTruststorePasswordDecoder(decoder))
            }
        }
    }

    data class Props(
        @DescriptionKey("KafkaConnectorSettings.ClientConfig.Desc")
        val client: String? = null,
        @DescriptionKey("KafkaConnectorSettings.ConsumerConfig.Desc")
        val consumer: String? = null,
        @DescriptionKey("KafkaConnectorSettings.ProducerConfig.Desc")
        val producer: String? = null,
    )

    companion object {
        /**
         * Each data key of the resource maps to its bytes, or to null when getData returns an
         * empty Optional, so every key stays in the result.
         */
        fun getCerts(resource: Resource): Map<String, ByteArray?> = resource.dataKeys
            .associateWith {
                val data = resource.getData(it)
                val bytes = data.getOrNull()
                bytes?.bytes
            }

        private fun <T> MutableMap<String, String>.maybeSet(
            key: String,
            value: T?,
            mapper: (T) -> String?,
        ) {
            // The key is left untouched when the value is null or the mapper returns null, so any
            // earlier entry survives.
            value?.let { mapper(it) }?.let { this[key] = it }
        }

        // escapes backslashes and single quotes so a value cannot break out of its quoted JAAS option
        private fun String.jaasEscaped(): String = replace("\\", "\\\\").replace("'", "\\'")
    }

}
