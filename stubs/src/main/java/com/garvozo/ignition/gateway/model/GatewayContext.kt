// Stand-in for the platform host: the gateway context, its module manager and module hook base.
package com.garvozo.ignition.gateway.model

import com.codahale.metrics.MetricRegistry
import com.codahale.metrics.health.HealthCheckRegistry
import com.garvozo.ignition.common.licensing.LicenseState
import com.garvozo.ignition.common.script.ScriptManager
import com.garvozo.ignition.gateway.config.ExtensionPoint
import com.garvozo.ignition.gateway.rpc.GatewayRpcImplementation
import com.garvozo.ignition.gateway.serviceconnector.ServiceConnectorManager
import com.garvozo.ignition.gateway.web.systemjs.SystemJsModule
import java.io.File
import java.util.Optional
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class GatewayContext(tempDir: File) {
    class SystemManager(val tempDir: File)
    class WebResourceManager {
        val systemJsModuleRegistry = CopyOnWriteArrayList<SystemJsModule>()
    }

    val moduleManager = ModuleManager()
    val webResourceManager = WebResourceManager()
    val serviceConnectorManager = ServiceConnectorManager()
    val systemManager = SystemManager(tempDir)
    val metricRegistry = MetricRegistry()
    val healthCheckRegistry = HealthCheckRegistry()
}

enum class ModuleState { PENDING, ACTIVE, FAULTED }

class GatewayModule(val id: String, val hook: AbstractGatewayModuleHook?, val state: ModuleState)

class ModuleManager {
    private val modules = ConcurrentHashMap<String, GatewayModule>()

    fun register(module: GatewayModule) {
        modules[module.id] = module
    }

    fun getModule(id: String): GatewayModule? = modules[id]
}

abstract class AbstractGatewayModuleHook {
    abstract fun setup(context: GatewayContext)
    abstract fun startup(activationState: LicenseState?)
    abstract fun shutdown()
    open fun getExtensionPoints(): MutableList<out ExtensionPoint<*>> = mutableListOf()
    open fun initializeScriptManager(manager: ScriptManager) = Unit
    open fun getRpcImplementation(): Optional<GatewayRpcImplementation> = Optional.empty()
    open fun getMountedResourceFolder(): Optional<String> = Optional.empty()
    open fun getMountPathAlias(): Optional<String> = Optional.empty()
    open fun isMakerEditionCompatible(): Boolean = false
}
