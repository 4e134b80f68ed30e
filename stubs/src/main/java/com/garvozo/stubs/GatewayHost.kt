// Stand-in for the platform host's gateway start of one module: it builds the gateway context, runs the module
// hook (setup, startup, script manager, RPC), registers its service connector extension points and creates
// connectors from settings JSON.
package com.garvozo.stubs

import com.garvozo.ignition.common.licensing.LicenseState
import com.garvozo.ignition.common.script.ScriptManager
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.model.GatewayModule
import com.garvozo.ignition.gateway.model.ModuleState
import com.garvozo.ignition.gateway.rpc.GatewayRpcImplementation
import com.garvozo.ignition.gateway.serviceconnector.ServiceConnectorExtensionPoint
import com.google.gson.JsonObject
import kotlin.io.path.createTempDirectory

class GatewayHost(
    val hook: AbstractGatewayModuleHook,
    moduleId: String,
    eventStreamState: ModuleState? = ModuleState.ACTIVE,
) : AutoCloseable {
    val context = GatewayContext(createTempDirectory("gateway").toFile())
    val scriptManager = ScriptManager()

    init {
        context.moduleManager.register(GatewayModule(moduleId, hook, ModuleState.ACTIVE))
        eventStreamState?.let { context.moduleManager.register(GatewayModule(EVENT_STREAM_MODULE_ID, null, it)) }
        hook.setup(context)
        hook.getExtensionPoints().filterIsInstance<ServiceConnectorExtensionPoint<*, *>>()
            .forEach(context.serviceConnectorManager::register)
        // The hook is started with UNLICENSED here, while the platform passes the gateway's actual
        // license state.
        hook.startup(LicenseState.UNLICENSED)
        hook.initializeScriptManager(scriptManager)
        hook.getRpcImplementation().ifPresent { GatewayRpcImplementation.register(moduleId, it) }
    }

    fun createConnector(
        type: String, name: String, settings: JsonObject, enabled: Boolean = true, data: Map<String, ByteArray> = emptyMap(), description: String? = null,
    ) = context.serviceConnectorManager.createConnector(type, name, enabled, description ?: "$name connector", settings, data)

    override fun close() {
        context.serviceConnectorManager.shutdown()
        hook.shutdown()
    }

    companion object {
        const val EVENT_STREAM_MODULE_ID = "com.garvozo.eventstream"
    }
}
