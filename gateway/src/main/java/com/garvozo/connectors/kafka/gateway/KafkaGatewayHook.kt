/*
 * Connects the Kafka module to the gateway lifecycle. setup rejects the edge edition and any hook
 * instance that is not the one registered for the module ID. It then registers the web UI script,
 * silences Kafka client logging, sets up the connector extension point, builds the RPC functions,
 * and installs event-stream support when that module is loaded. The RPC functions built in setup
 * are shared by the scripting module and the RPC implementation, so setup has to run before
 * initializeScriptManager or getRpcImplementation reads them. startup and shutdown do nothing.
 */
package com.garvozo.connectors.kafka.gateway

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.LoggerContext
import com.garvozo.connectors.kafka.common.KafkaModule
import com.garvozo.connectors.kafka.common.rpc.KafkaRpcFunctions
import com.garvozo.connectors.kafka.common.scripting.KafkaCommonScriptingFunctions
import com.garvozo.connectors.kafka.gateway.connector.KafkaConnectorSettings
import com.garvozo.connectors.kafka.gateway.connector.KafkaServiceConnectorExtensionPoint
import com.garvozo.connectors.kafka.gateway.rpc.KafkaGatewayRpcFunctions
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.licensing.LicenseState
import com.garvozo.ignition.common.model.PlatformEdition
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer
import com.garvozo.ignition.common.script.ScriptManager
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider
import com.garvozo.ignition.gateway.config.ExtensionPoint
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.model.ModuleState
import com.garvozo.ignition.gateway.rpc.GatewayRpcImplementation
import com.garvozo.ignition.gateway.web.systemjs.SystemJsModule
import org.slf4j.LoggerFactory
import java.util.Optional

/**
 * Gateway module hook for the Kafka module.
 */
class KafkaGatewayHook : AbstractGatewayModuleHook() {

    private val logger = KafkaModule.logger(KafkaGatewayHook::class.java)

    private val extensionPoint = KafkaServiceConnectorExtensionPoint()
    private lateinit var rpcFunctions: KafkaRpcFunctions

    override fun setup(context: GatewayContext) {
        if (PlatformEdition.isEdge()) {
            // The edition's warning template is filled with "kafka", logged, and then thrown, so
            // setup fails on this edition.
            val warningMessage = PlatformEdition.get().warningMessageTemplate.format("kafka")
            logger.warn(warningMessage)
            throw IllegalStateException(warningMessage)
        }
        // Compares the registered hook with this instance. A missing module or a different hook
        // goes to the else branch and fails setup.
        if (context.moduleManager.getModule(KafkaModule.MODULE_ID)?.hook == this) {
            context.webResourceManager.systemJsModuleRegistry.add(jsModule)
            turnOffDriverLogging()
            extensionPoint.setup(context)
            rpcFunctions = KafkaGatewayRpcFunctions(context.serviceConnectorManager)
            // Event-stream factories are registered only when eventStreamLoaded reports that
            // module as pending or active, so this module also works without it.
            if (eventStreamLoaded(context)) {
                EventStreamInstaller.setup(context)
            }
        } else {
            throw IllegalStateException("This hook is not the one loaded for com.garvozo.connectors.kafka.")
        }
    }

    override fun getExtensionPoints(): MutableList<out ExtensionPoint<*>> {
        // Returns a new list on each call, holding the single extension point instance created
        // with the hook.
        return mutableListOf(extensionPoint)
    }

    override fun startup(activationState: LicenseState?) = Unit
    override fun shutdown() = Unit

    override fun initializeScriptManager(manager: ScriptManager) {
        manager.addScriptModule(
            KafkaModule.BASE_SCRIPT_PATH,
            KafkaCommonScriptingFunctions(rpcFunctions),
            PropertiesFileDocProvider(),
        )
    }

    override fun getRpcImplementation(): Optional<GatewayRpcImplementation> {
        return Optional.of(GatewayRpcImplementation.of(
            ProtoRpcSerializer.DEFAULT_INSTANCE,
            rpcFunctions
        ))
    }

    override fun getMountedResourceFolder(): Optional<String> = Optional.of("mounted")

    override fun getMountPathAlias(): Optional<String> = Optional.of("kafka")

    override fun isMakerEditionCompatible(): Boolean = true

    /**
     * Turns off all logging from the Kafka client library.
     */
    @Suppress("UsePropertyAccessSyntax")
    private fun turnOffDriverLogging() {
        // The cast assumes the SLF4J binding is Logback. With another binding it throws
        // ClassCastException, and setup fails.
        val lc = (LoggerFactory.getILoggerFactory() as LoggerContext)
        val kafkaLogger = lc.getLogger("org.apache.kafka")
        // Logback levels are inherited, so OFF here also silences child loggers under
        // org.apache.kafka that have no level of their own.
        kafkaLogger.level = Level.OFF
    }

    private fun eventStreamLoaded(context: GatewayContext): Boolean {
        val eventstreamModule = context.moduleManager.getModule(KafkaModule.EVENT_STREAM_MODULE_ID)
        // A missing module or any state other than PENDING or ACTIVE counts as not loaded.
        return eventstreamModule != null &&
            (eventstreamModule.state == ModuleState.PENDING || eventstreamModule.state == ModuleState.ACTIVE)
    }

    companion object {
        val jsModule = SystemJsModule(
            KafkaModule.MODULE_ID,
            "/res/kafka/js/web-ui/kafkaconnectors.js",
        )

        /**
         * Runs once, when the companion object is first initialized, and registers the module's
         * resource bundles with BundleUtil.
         */
        init {
            BundleUtil.get().run {
                addBundle("kafka", KafkaGatewayHook::class.java, "kafka")
                addBundle(KafkaConnectorSettings::class.java)
            }
        }
    }
}
