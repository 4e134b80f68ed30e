// Stand-in for the platform host: the designer's connection to the gateway. RPC calls reach the implementation the gateway
// registered for the module in this same JVM, their arguments and results crossing through the serializer.
package com.garvozo.ignition.client.gateway_interface

import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer
import com.garvozo.ignition.gateway.rpc.GatewayRpcImplementation
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy

object GatewayConnection {
    @JvmStatic
    fun <T> getRpcInterface(serializer: ProtoRpcSerializer, moduleId: String, rpcInterface: Class<T>): T =
        rpcInterface.cast(
            Proxy.newProxyInstance(rpcInterface.classLoader, arrayOf(rpcInterface)) { _, method, args ->
                val implementation = checkNotNull(GatewayRpcImplementation.get(moduleId)) { "No RPC implementation for module $moduleId" }
                val handler = implementation.handlers.first(rpcInterface::isInstance)
                try {
                    serializer.roundTrip(method.invoke(handler, *serializer.roundTrip(args ?: emptyArray())))
                } catch (e: InvocationTargetException) {
                    throw e.targetException
                }
            },
        )
}
