/*
 * Checks how KafkaConnectorSettings become client properties through toProps. A fake decoder
 * returns "plain:" plus the secret's value, so every decoded secret can be seen in the assertions,
 * and the cert manager writes into a JUnit temp folder. The tests cover JAAS text and escaping for
 * each SASL mechanism, the mapping of servers, protocol, SSL secrets and free-form props, the
 * lifetime of cert files taken from a resource, and the extension point's secret reference
 * properties. Each test times out after 30 seconds.
 */
package com.garvozo.connectors.kafka.gateway

import com.garvozo.connectors.kafka.common.KafkaModule
import com.garvozo.connectors.kafka.gateway.connector.KafkaCertManager
import com.garvozo.connectors.kafka.gateway.connector.KafkaConnectorSettings
import com.garvozo.connectors.kafka.gateway.connector.KafkaServiceConnectorExtensionPoint
import com.garvozo.ignition.common.resourcecollection.Resource
import com.garvozo.ignition.gateway.secrets.SecretConfig
import org.apache.kafka.common.security.auth.SecurityProtocol
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.io.File

@Timeout(30)
class KafkaConnectorSettingsTest {
    /**
     * The decoder never fails, so no test here exercises an undecodable secret.
     */
    private val decoder = object : SecretDecoder {
        override fun decodeString(secretConfig: SecretConfig) = Result.success("plain:" + secretConfig.value)
    }

    @TempDir
    lateinit var temp: File

    /**
     * lazy defers creation until a test runs, because JUnit injects the TempDir field after the
     * instance is constructed.
     */
    private val certManager by lazy { KafkaCertManager(temp, KafkaModule.logger("test")) }

    private fun props(settings: KafkaConnectorSettings) = settings.toProps("c1", decoder, certManager)

    @Test
    fun `PLAIN and SCRAM-SHA-256 give a JAAS config with quotes and backslashes escaped`() {
        // Worked example: the username o'neil becomes o\'neil. The password p\w'd decodes to
        // plain:p\w'd and is written as plain:p\\w\'d, with the backslash doubled and the quote
        // escaped.
        val plain = KafkaConnectorSettings(saslMechanism = "PLAIN", username = "o'neil", password = SecretConfig(value = "p\\w'd"))
        assertEquals(
            "org.apache.kafka.common.security.plain.PlainLoginModule required username='o\\'neil' password='plain:p\\\\w\\'d';",
            props(plain).settings["sasl.jaas.config"],
        )
        val scram = props(plain.copy(saslMechanism = "SCRAM-SHA-256")).settings["sasl.jaas.config"]!!
        assertEquals("org.apache.kafka.common.security.scram.ScramLoginModule required username='o\\'neil' password='plain:p\\\\w\\'d';", scram)
        // GSSAPI yields no JAAS entry, and neither does a PLAIN setting without a password.
        assertFalse("sasl.jaas.config" in props(plain.copy(saslMechanism = "GSSAPI")).settings)
        assertFalse("sasl.jaas.config" in props(plain.copy(password = null)).settings)
    }

    @Test
    fun `servers, protocol, SSL secrets and client, consumer and producer props`() {
        // Server entries are trimmed and joined with commas. Client props text is read as
        // key=value lines into the main settings. Consumer and producer texts go into their own
        // maps.
        val settings = KafkaConnectorSettings(
            bootstrapServers = listOf(" a:9092", "b:9092 "),
            securityProtocol = SecurityProtocol.SSL,
            props = KafkaConnectorSettings.Props(client = "client.id=me\nacks=1", consumer = "fetch.min.bytes=2", producer = "linger.ms=5"),
        ).setSslKeyPassword(SecretConfig(value = "key"))
            .setSslKeystorePassword(SecretConfig(value = "ks"))
            .setSslKeystoreKey(SecretConfig(value = "pem"))
            .setSslTruststorePassword(SecretConfig(value = "ts"))
        val props = props(settings.copy(ssl = settings.ssl.copy(keystore = settings.ssl.keystore.copy(type = "PKCS12"))))
        assertEquals("a:9092,b:9092", props.settings["bootstrap.servers"])
        assertEquals("SSL", props.settings["security.protocol"])
        assertEquals("1", props.settings["acks"])
        assertEquals("me", props.settings["client.id"])
        // The test never sets ssl.protocol, so TLSv1.3 comes from the settings' defaults.
        assertEquals(
            listOf("TLSv1.3", "plain:key", "PKCS12", "plain:ks", "plain:pem", "plain:ts"),
            listOf("ssl.protocol", "ssl.key.password", "ssl.keystore.type", "ssl.keystore.password", "ssl.keystore.key", "ssl.truststore.password")
                .map { props.settings[it] },
        )
        assertEquals(mapOf("fetch.min.bytes" to "2"), props.consumer)
        assertEquals(mapOf("linger.ms" to "5"), props.producer)
    }

    @Test
    fun `keystore and truststore files from the resource are written by the cert manager and used until shutdown`() {
        // The resource carries three files. The test asserts only the keystore and truststore
        // locations, and their bytes are checked after being written to disk.
        val resource = Resource("c1", "kafka/c1", mapOf("keystore.p12" to byteArrayOf(1, 2), "truststore.jks" to byteArrayOf(3), "notes" to byteArrayOf(4)))
        val hook = certManager.createLifecycleHook(resource)
        hook.connectorStarted()
        // Default settings still receive both locations. The name "c1" given to toProps is also
        // the resource's name.
        val settings = props(KafkaConnectorSettings()).settings
        assertEquals(listOf<Byte>(1, 2), File(settings["ssl.keystore.location"]!!).readBytes().toList())
        assertEquals(listOf<Byte>(3), File(settings["ssl.truststore.location"]!!).readBytes().toList())
        hook.connectorShutdown()
        // After connectorShutdown, fresh props no longer carry a keystore location.
        assertFalse("ssl.keystore.location" in props(KafkaConnectorSettings()).settings)
    }

    @Test
    fun `each secret reference property reads and replaces its secret`() {
        // The extension point is built without setup, because only its init block is needed to
        // register the properties.
        val properties = KafkaServiceConnectorExtensionPoint().referenceProperties
        var settings = KafkaConnectorSettings()
        // Property i receives the value s plus i, so the expected map below also fixes the
        // registration order of the keys.
        properties.values.forEachIndexed { i, property -> settings = property.updateSecretConfig(settings, SecretConfig(value = "s$i")) }
        assertEquals(
            mapOf(
                "password" to "s0", "ssl.keyPassword" to "s1", "ssl.keystore.password" to "s2",
                "ssl.keystore.key" to "s3", "ssl.truststore.password" to "s4",
            ),
            properties.mapValues { it.value.getSecretConfig(settings)!!.value },
        )
    }
}
