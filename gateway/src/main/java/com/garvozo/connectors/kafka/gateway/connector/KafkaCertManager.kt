package com.garvozo.connectors.kafka.gateway.connector

import com.google.common.io.Files
import com.garvozo.ignition.common.resourcecollection.Resource
import com.garvozo.ignition.common.util.LoggerEx
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Manages a collection of SSL certificates and places them into a temporary folder
 */
class KafkaCertManager(private val tempFolder: File, private val logger: LoggerEx) {

    /**
     * Maps connector name to role ("keystore" or "truststore") to absolute file path. A
     * connector's entry is replaced whole, never mutated.
     */
    private val connectorToCertPath = ConcurrentHashMap<String, Map<String, String>>()

    /**
     * Lifecycle hooks used to manage certificate files
     */
    interface LifecycleHook {
        fun connectorStarted()
        fun connectorShutdown()
    }

    /**
     * Creates a lifecycle hook for a specific Kafka connector
     */
    fun createLifecycleHook(resource: Resource): LifecycleHook = object : LifecycleHook {
        // The name is fixed when the hook is made. Certificate bytes are read from the resource
        // again on each start.
        private val name = resource.resourceName

        override fun connectorStarted() =
            this@KafkaCertManager.connectorStarted(name, KafkaConnectorSettings.getCerts(resource))

        override fun connectorShutdown() =
            this@KafkaCertManager.connectorShutdown(name)

    }

    fun getKeystorePath(connector: String) = connectorToCertPath[connector]?.get(KEYSTORE_KEY)

    fun getTruststorePath(connector: String) = connectorToCertPath[connector]?.get(TRUSTSTORE_KEY)

    /**
     * Invoked when a kafka connector starts up
     * Writes the keystore and truststore to the temp folder and maps the paths
     */
    internal fun connectorStarted(name: String, certs: Map<String, ByteArray?>) {
        // Keys match case-insensitively, and a key containing both words counts as keystore. Keys
        // matching neither are ignored. If several keys map to one role, all are written, but
        // toMap keeps the last path.
        val paths = certs.mapNotNull { (key, bytes) ->
            when {
                key.contains("keystore", true) -> KEYSTORE_KEY
                key.contains("truststore", true) -> TRUSTSTORE_KEY
                else -> null
            }?.let { prefix ->
                writeToTemp(key, name, bytes)?.let { prefix to it }
            }
        }.toMap()

        // With no usable certificate, any mapping from an earlier start is dropped so its paths
        // are not reused.
        if (paths.isNotEmpty()) {
            connectorToCertPath[name] = paths
        } else {
            connectorToCertPath.remove(name)
        }
    }

    /**
     * Invoked when the Kafka connector shuts down
     */
    internal fun connectorShutdown(name: String) {
        // Only the mapping is dropped; written files stay in tempFolder.
        connectorToCertPath.remove(name)
    }

    /**
     * Writes a file byte array to a temporary folder and returns the path
     */
    @Suppress("UnstableApiUsage")
    private fun writeToTemp(fileName: String, connector: String, certBytes: ByteArray?): String? {
        // Null or empty bytes write nothing and yield null, so that role gets no path.
        return if (certBytes?.isNotEmpty() == true) {
            try {
                // Connector "orders" with key "keystore.jks" gives "orders-keystore.jks". A later
                // start overwrites the same file. A failed write is logged and skips only that
                // entry.
                val file = tempFolder.resolve("$connector-$fileName")
                tempFolder.mkdirs()
                Files.write(certBytes, file)
                file.absolutePath
            } catch (e: Exception) {
                logger.errorf("Error moving %s to temp folder", fileName, e)
                null
            }
        } else {
            logger.tracef("No data found for %s", fileName)
            null
        }
    }

    companion object {
        private const val KEYSTORE_KEY = "keystore"
        private const val TRUSTSTORE_KEY = "truststore"
    }

}
