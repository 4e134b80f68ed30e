// Stand-in for the platform host's i18n bundles: each registered .properties bundle is loaded,
// and `prefix.key` resolves to the text of `key` in the bundles registered under `prefix`.
package com.garvozo.ignition.common

import java.io.InputStream
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap

class BundleUtil private constructor() {
    private val bundles = ConcurrentHashMap<String, Properties>()

    fun addBundle(prefix: String, loader: ClassLoader, path: String) =
        load(prefix, path, loader.getResourceAsStream("$path.properties"))

    fun addBundle(prefix: String, clazz: Class<*>, name: String) =
        load(prefix, name, clazz.getResourceAsStream("$name.properties"))

    fun addBundle(clazz: Class<*>) = addBundle(clazz.simpleName, clazz, clazz.simpleName)

    private fun load(prefix: String, path: String, stream: InputStream?) {
        requireNotNull(stream) { "Bundle not found: $path.properties" }.reader(Charsets.UTF_8).use {
            bundles.getOrPut(prefix) { Properties() }.load(it)
        }
    }

    fun getString(key: String): String? = bundles[key.substringBefore('.')]?.getProperty(key.substringAfter('.'))

    companion object {
        private val instance = BundleUtil()

        @JvmStatic
        fun get() = instance

        /** The text of [key], or the key itself where no bundle holds it. */
        @JvmStatic
        fun i18n(key: String): String = instance.getString(key) ?: key
    }
}
