// Stand-in for the platform host's RPC interface marker.
package com.garvozo.ignition.common.rpc

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class RpcInterface(val packageId: String)
