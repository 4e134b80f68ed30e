package com.garvozo.connectors.kafka.common

import com.garvozo.connectors.kafka.common.rpc.KafkaRecord
import com.garvozo.connectors.kafka.common.rpc.KafkaRecordMetadata
import com.garvozo.ignition.common.TypeUtilities
import kotlin.reflect.KClass
import org.apache.kafka.common.serialization.ByteArraySerializer
import org.apache.kafka.common.serialization.DoubleSerializer
import org.apache.kafka.common.serialization.FloatSerializer
import org.apache.kafka.common.serialization.IntegerSerializer
import org.apache.kafka.common.serialization.LongSerializer
import org.apache.kafka.common.serialization.Serializer
import org.apache.kafka.common.serialization.ShortSerializer
import org.apache.kafka.common.serialization.StringSerializer
import org.python.core.Py
import org.python.core.PyDictionary
import org.python.core.PyList
import org.python.core.PyObject
import org.python.core.PyTuple

internal object KafkaUtil {

    /**
     * Takes on any [Map] and parses out Java-compatible [Map] with [String] keys and values.
     *
     * @param maybeMap Map of Any entries.
     * @return Map of String keys and values, as other values are dropped. Null if given a null parameter.
     */
    fun parse(maybeMap: Map<*, Any?>?): Map<String, String>? {
        if (maybeMap == null) return null

        val props = linkedMapOf<String, String>()
        maybeMap.entries.forEach { (key, value) ->
            val javaKey: Any? = if (key is PyObject) TypeUtilities.pyToJava(key) else key
            val javaValue: Any? = if (value is PyObject) TypeUtilities.pyToJava(value) else value
            if (javaKey is String && javaValue is String)
                props[javaKey] = javaValue
        }
        return props
    }

    /**
     * Splits newline-separated `key=value` lines into pairs.
     */
    fun toKeyPairs(keyValue: String) = runCatching {
        keyValue.split("\n").map { line: String ->
            line.replace("\n", "").replace("\r", "").split("=", limit = 2).let {
                it.first() to it.last()
            }
        }
    }

    val KafkaRecord.pyDict: PyDictionary
        get() {
            val pyHeaders = headers.map {
                PyTuple(Py.java2py(it.key), Py.java2py(String(it.value)))
            }.fold(PyList()) { acc: PyList, tuple: PyTuple -> acc.apply { add(tuple) } }

            return PyDictionary().apply {
                put("key", key)
                put("value", value)
                put("timestamp", timestamp)
                put("partition", partition)
                put("offset", offset)
                put("headers", pyHeaders)
            }
        }

    val KafkaRecordMetadata.pyDict: PyDictionary
        get() {
            return PyDictionary().apply {
                put("topic", topic)
                put("partition", partition)
                put("offset", offset)
                put("timestamp", timestamp)
            }
        }

    fun PyList.toStringArray(): Array<String> = this.mapNotNull {
        when(it) {
            null -> null
            is String -> it
            is PyObject -> TypeUtilities.pyToJava(it) as? String
            else -> it.toString()
        }
    }.toTypedArray()

    fun PyList.toAnyArray(): Array<Any> = this.mapNotNull {
        if (it is PyObject) TypeUtilities.pyToJava(it) else it
    }.toTypedArray()

    /**
     * Get a Serializer to match the type specified.
     */
    fun getSerializer(clazz: KClass<*>?): Serializer<Any> {
        return when(clazz) {
            String::class -> StringSerializer()
            Int::class -> IntegerSerializer()
            Float::class -> FloatSerializer()
            Double::class -> DoubleSerializer()
            Long::class -> LongSerializer()
            Short::class -> ShortSerializer()
            else -> ByteArraySerializer()
        } as Serializer<Any>
    }
}
