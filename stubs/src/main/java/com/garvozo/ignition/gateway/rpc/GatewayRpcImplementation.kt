// Stand-in for the platform host: the gateway's RPC implementations, kept per module in this JVM for the designer's GatewayConnection.
package com.garvozo.ignition.gateway.rpc

import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer
import com.garvozo.ignition.gateway.clientcomm.MutabilityMode
import java.util.concurrent.ConcurrentHashMap

class GatewayRpcImplementation private constructor(val serializer: ProtoRpcSerializer, val handlers: List<Any>) {
    companion object {
        private val registered = ConcurrentHashMap<String, GatewayRpcImplementation>()

        @JvmStatic
        fun of(serializer: ProtoRpcSerializer, vararg handlers: Any) = GatewayRpcImplementation(serializer, handlers.toList())

        fun register(moduleId: String, implementation: GatewayRpcImplementation) {
            registered[moduleId] = implementation
        }

        fun get(moduleId: String): GatewayRpcImplementation? = registered[moduleId]
    }
}

object RpcDelegate {
    @Target(AnnotationTarget.FUNCTION)
    @Retention(AnnotationRetention.RUNTIME)
    annotation class RequiredMutabilityMode(val value: MutabilityMode)
}
