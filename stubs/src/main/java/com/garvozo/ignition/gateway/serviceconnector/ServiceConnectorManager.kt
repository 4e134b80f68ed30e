// Stand-in for the platform host: service connectors, their extension points and the manager that creates each connector from a
// decoded resource (settings JSON decoded into the extension point's settings class), starts and shuts it down.
package com.garvozo.ignition.gateway.serviceconnector

import com.garvozo.ignition.common.licensing.LicenseState
import com.garvozo.ignition.common.resourcecollection.Resource
import com.garvozo.ignition.gateway.config.DecodedResource
import com.garvozo.ignition.gateway.config.ExtensionPoint
import com.garvozo.ignition.gateway.config.ExtensionPointConfig
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.Optional
import java.util.concurrent.ConcurrentHashMap

interface ServiceConnector {
    fun onStartup(licenseState: LicenseState?)
    fun onLicenseStateChange(licenseState: LicenseState?)
    fun onShutdown()
}

data class ServiceConnectorProfile(val type: String)

abstract class ServiceConnectorExtensionPoint<S : Any, C : ServiceConnector>(
    typeId: String,
    nameKey: String,
    descriptionKey: String,
    val moduleId: String,
) : ExtensionPoint<S>(typeId, nameKey, descriptionKey) {

    abstract fun createServiceConnector(decodedResource: DecodedResource<ExtensionPointConfig<ServiceConnectorProfile, *>>): C

    fun getSettings(config: ExtensionPointConfig<ServiceConnectorProfile, *>): Optional<S> =
        Optional.ofNullable(config.settings).map { defaultSettings().get().javaClass.cast(it) }

    fun decodeSettings(json: JsonObject): S = Gson().fromJson(json, defaultSettings().get().javaClass)
}

class ServiceConnectorManager {
    private val extensionPoints = ConcurrentHashMap<String, ServiceConnectorExtensionPoint<*, *>>()
    private val connectors = ConcurrentHashMap<String, Pair<String, ServiceConnector>>()

    fun register(extensionPoint: ServiceConnectorExtensionPoint<*, *>) {
        extensionPoints[extensionPoint.typeId] = extensionPoint
    }

    /** Creates the connector through its type's extension point and starts it. */
    fun createConnector(
        type: String,
        name: String,
        enabled: Boolean,
        description: String?,
        settings: JsonObject,
        data: Map<String, ByteArray> = emptyMap(),
    ): ServiceConnector {
        val extensionPoint = requireNotNull(extensionPoints[type]) { "No service connector type '$type'" }
        val config = ExtensionPointConfig(ServiceConnectorProfile(type), extensionPoint.decodeSettings(settings))
        val resource = Resource(name, "${extensionPoint.moduleId}/service-connector/$name", data)
        val connector = extensionPoint.createServiceConnector(DecodedResource(name, enabled, description, config, resource))
        connectors.put(name, type to connector)?.second?.onShutdown()
        // Each connector is started with UNLICENSED here, while the platform passes the gateway's
        // actual license state.
        connector.onStartup(LicenseState.UNLICENSED)
        return connector
    }

    fun getConnector(name: String): ServiceConnector? = connectors[name]?.second

    @Suppress("UNCHECKED_CAST")
    fun <T : ServiceConnector> getConnectors(type: String): List<T> =
        connectors.values.filter { it.first == type }.map { it.second as T }

    fun shutdown() {
        connectors.values.forEach { it.second.onShutdown() }
        connectors.clear()
    }
}
