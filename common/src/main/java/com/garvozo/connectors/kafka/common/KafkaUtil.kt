/*
 * Converts values between Jython, plain Java and Kafka for the connector, and keeps no state.
 * parse and toKeyPairs turn a user-supplied map or block of text into string properties. The two
 * pyDict extensions expose a consumed record or a produced record's metadata to scripts as Python
 * dictionaries. The PyList extensions unpack script arguments into arrays, and getSerializer picks
 * a Kafka serializer from a value's class.
 */
package com.garvozo.connectors.kafka.common

import com.garvozo.connectors.kafka.common.rpc.KafkaRecord
import com.garvozo.connectors.kafka.common.rpc.KafkaRecordMetadata
import com.garvozo.ignition.common.TypeUtilities
import kotlin.reflect.KClass
import org.apache.commons.lang3.StringUtils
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

object KafkaUtil {

    /**
     * Takes on any [Map] and parses out Java-compatible [Map] with [String] keys and values.
     *
     * @param maybeMap Map of Any entries.
     * @return Map of String keys and values, as other values are dropped. Null if given a null parameter.
     */
    fun parse(maybeMap: Map<*, *>?): Map<String, String>? {
        if (maybeMap == null) return null

        val props = mutableMapOf<String, String>()

        // Each key and value goes through the same path: a PyObject is first unwrapped with
        // pyToJava, then coerced to String. If two keys coerce to the same string, the later one
        // in iteration order overwrites the earlier.
        maybeMap.entries.forEach { (mk, mv) ->
            val pyKey = if (mk is PyObject) TypeUtilities.pyToJava(mk) else mk
            val finalKey = TypeUtilities.coerceGeneric(pyKey, String::class.java) as String?
            val pyValue = if (mv is PyObject) TypeUtilities.pyToJava(mv) else mv
            val value = TypeUtilities.coerceGeneric(pyValue, String::class.java) as String?

            // Only entries with a non-blank key and value are kept
            if (StringUtils.isNotBlank(finalKey) && StringUtils.isNotBlank(value)) {
                props[finalKey!!] = value!!
            }
        }

        return props
    }

    // Splits newline-separated "key=value" lines into pairs
    fun toKeyPairs(keyValue: String): Result<List<Pair<String, String>>> {
        // Keys and values are not trimmed, so "a = 1" gives ("a ", " 1"), and "a=" gives ("a",
        // ""). A line without "=" is dropped.
        return runCatching {
            keyValue
                .split("\n")
                .filter { it.contains("=") }
                .map { pair ->
                    val props = pair
                        .replace("\n", "")
                        .replace("\r", "")
                        .split("=", limit = 2)
                    props.first() to props.last()
                }
        }
    }

    val KafkaRecord.pyDict: PyDictionary
        get() {
            // Header values are raw bytes, decoded here as UTF-8 text. A null value skips
            // decoding.
            val tuples = headers.map {
                PyTuple(Py.java2py(it.key), Py.java2py(it.value?.let { value -> String(value, Charsets.UTF_8) }))
            }
            val pyHeaders = PyList().apply {
                tuples.forEach(this::add)
            }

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

    fun PyList.toStringArray(): Array<String> {
        // A String element is kept as is. A PyObject is kept only when pyToJava yields a String,
        // so a Python int is dropped rather than stringified. Any other element uses toString, and
        // nulls are dropped.
        return map {
            when (it) {
                is String -> it
                is PyObject -> TypeUtilities.pyToJava(it) as? String
                else -> it?.toString()
            }
        }.filterNotNull().toTypedArray()
    }

    fun PyList.toAnyArray(): Array<Any> {
        // Elements that are null, or that pyToJava turns into null, are dropped, so the array can
        // be shorter than the list.
        return mapNotNull {
            when (it) {
                is PyObject -> TypeUtilities.pyToJava(it)
                else -> it
            }
        }.toTypedArray()
    }

    /**
     * A null class, or any class not listed, falls back to the byte-array serializer. The cast
     * hides each serializer's real type, so the values passed in must match the class chosen here.
     */
    @Suppress("UNCHECKED_CAST")
    fun getSerializer(clazz: KClass<*>?): Serializer<Any> =
        when (clazz) {
            String::class -> StringSerializer()
            Int::class -> IntegerSerializer()
            Float::class -> FloatSerializer()
            Double::class -> DoubleSerializer()
            Long::class -> LongSerializer()
            Short::class -> ShortSerializer()
            else -> ByteArraySerializer()
        } as Serializer<Any>
}
