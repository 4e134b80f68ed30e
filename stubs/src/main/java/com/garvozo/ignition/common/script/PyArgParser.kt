// Stand-in for the platform host's Jython argument parser: maps positional and keyword arguments by the
// names and types of the method's @KeywordArgs.
package com.garvozo.ignition.common.script

import com.garvozo.ignition.common.TypeUtilities
import com.garvozo.ignition.common.script.builtin.KeywordArgs
import org.python.core.Py
import org.python.core.PyObject
import java.util.Optional
import kotlin.reflect.KClass

class PyArgParser private constructor(private val function: String, private val values: Map<String, Any>) {

    fun requireString(name: String): String = require(name)

    fun requireInteger(name: String): Int = require(name)

    fun requireLong(name: String): Long = require(name)

    fun getInteger(name: String): Optional<Int> = getTyped(name, Int::class.javaObjectType)

    fun getLong(name: String): Optional<Long> = getTyped(name, Long::class.javaObjectType)

    fun getAsMap(name: String): Optional<Map<*, *>> = getTyped(name, Map::class.java)

    fun <T : Any> getTyped(name: String, clazz: Class<T>): Optional<T> = Optional.ofNullable(values[name]?.let(clazz::cast))

    private inline fun <reified T> require(name: String): T =
        values[name] as? T ?: throw IllegalArgumentException("$function(): missing required argument '$name'")

    companion object {
        @JvmStatic
        fun parseArgs(objects: Array<PyObject>, keywords: Array<String>, clazz: Class<*>, method: String): PyArgParser {
            val spec = clazz.methods.firstNotNullOf { m -> m.getAnnotation(KeywordArgs::class.java)?.takeIf { m.name == method } }
            val positional = objects.size - keywords.size
            require(positional <= spec.names.size) { "$method() takes at most ${spec.names.size} arguments" }
            val names = spec.names.take(positional) + keywords
            val values = linkedMapOf<String, Any>()
            names.forEachIndexed { i, name ->
                val index = spec.names.indexOf(name)
                require(index >= 0) { "$method() got an unexpected keyword argument '$name'" }
                require(name !in values) { "$method() got multiple values for argument '$name'" }
                convert(method, name, objects[i], spec.types[index])?.let { values[name] = it }
            }
            return PyArgParser(method, values)
        }

        private fun convert(method: String, name: String, obj: PyObject, type: KClass<*>): Any? {
            if (obj === Py.None) return null
            val java = TypeUtilities.pyToJava(obj)
            return when (type) {
                String::class -> java as? String
                Int::class -> (java as? Number)?.toInt()
                Long::class -> (java as? Number)?.toLong()
                else -> obj.takeIf { type.isInstance(it) }
            } ?: throw IllegalArgumentException("$method(): argument '$name' must be ${type.simpleName}")
        }
    }
}
