// Stand-in for the platform host: the RPC serializer. Values cross the stand-in's wire through Java serialization.
package com.garvozo.ignition.common.rpc.proto

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

class ProtoRpcSerializer private constructor() {
    fun <T> roundTrip(value: T): T {
        val bytes = ByteArrayOutputStream().also { out -> ObjectOutputStream(out).use { it.writeObject(value) } }.toByteArray()
        @Suppress("UNCHECKED_CAST")
        return ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() } as T
    }

    companion object {
        @JvmField
        val DEFAULT_INSTANCE = ProtoRpcSerializer()
    }
}
