// Stand-in for the platform host: a stored resource with its named data files.
package com.garvozo.ignition.common.resourcecollection

import java.util.Optional

class Resource(val resourceName: String, val folderPath: String, private val data: Map<String, ByteArray>) {
    class ImmutableBytes(val bytes: ByteArray)

    val dataKeys: Set<String> get() = data.keys

    fun getData(key: String): Optional<ImmutableBytes> = Optional.ofNullable(data[key]?.let(::ImmutableBytes))
}
