/*
 * Starts the Kafka module in the designer and exposes a gateway RPC proxy. On the edge edition,
 * startup logs a warning and returns before the base startup, bundle loading and delegate
 * registration. On other editions it adds the "kafka" bundle, and installs the event stream
 * delegates only when the event stream module is present.
 */
package com.garvozo.connectors.kafka.designer

import com.garvozo.connectors.kafka.common.KafkaModule
import com.garvozo.connectors.kafka.common.rpc.KafkaRpcFunctions
import com.garvozo.ignition.client.gateway_interface.GatewayConnection
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.licensing.LicenseState
import com.garvozo.ignition.common.model.PlatformEdition
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer
import com.garvozo.ignition.designer.model.AbstractDesignerModuleHook
import com.garvozo.ignition.designer.model.DesignerContext

class KafkaDesignerHook : AbstractDesignerModuleHook() {
    private val logger = KafkaModule.logger(KafkaDesignerHook::class.java)

    override fun startup(context: DesignerContext, activationState: LicenseState) {

        if (PlatformEdition.isEdge()) {
            // The edition's warning template is filled with "Kafka" as the module name.
            logger.warnf(PlatformEdition.get().warningMessageTemplate, "Kafka")
            return
        }

        super.startup(context, activationState)

        BundleUtil.get()
            .addBundle("kafka", javaClass.classLoader, "kafka")

        if (context.getModule(KafkaModule.EVENT_STREAM_MODULE_ID) != null) {
            EventStreamInstaller.registerSourceAndHandler(context)
        }
    }

    companion object {
        /**
         * Proxy calls are addressed by KafkaModule.MODULE_ID and encoded with ProtoRpcSerializer's
         * default instance.
         */
        val RPC: KafkaRpcFunctions = GatewayConnection.getRpcInterface(
            ProtoRpcSerializer.DEFAULT_INSTANCE,
            KafkaModule.MODULE_ID,
            KafkaRpcFunctions::class.java,
        )
    }
}
