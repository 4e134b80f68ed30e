/*
 * Exposes the Kafka RPC calls to Jython scripts. Each public method parses Python positional and
 * keyword arguments through getArgs, reads the required and optional values, forwards them to the
 * injected rpc, and turns the results into Python dictionaries. The init block registers a
 * documentation bundle under the class's simple name, which matches the docBundlePrefix on every
 * scripted method. Both send methods share createSendRecord, so they accept the same arguments and
 * build the record the same way.
 */
package com.garvozo.connectors.kafka.common.scripting

import com.garvozo.connectors.kafka.common.KafkaUtil
import com.garvozo.connectors.kafka.common.KafkaUtil.pyDict
import com.garvozo.connectors.kafka.common.KafkaUtil.toAnyArray
import com.garvozo.connectors.kafka.common.KafkaUtil.toStringArray
import com.garvozo.connectors.kafka.common.rpc.KafkaRpcFunctions
import com.garvozo.connectors.kafka.common.rpc.KafkaSendRecord
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.script.PyArgParser
import com.garvozo.ignition.common.script.builtin.KeywordArgs
import com.garvozo.ignition.common.script.hints.JythonElement
import org.python.core.Py
import org.python.core.PyDictionary
import org.python.core.PyList
import org.python.core.PyObject

class KafkaCommonScriptingFunctions(internal val rpc: KafkaRpcFunctions) {
    /**
     * Registers the resource bundle that documents these scripting functions.
     */
    init {
        // The bundle path comes from the fully qualified class name with dots turned into slashes,
        // so a.b.KafkaCommonScriptingFunctions is looked up as a/b/KafkaCommonScriptingFunctions.
        BundleUtil.get()
            .addBundle(
                KafkaCommonScriptingFunctions::class.java.simpleName,
                KafkaCommonScriptingFunctions::class.java.classLoader,
                KafkaCommonScriptingFunctions::class.java.name.replace('.', '/'),
            )
    }

    @JythonElement(docBundlePrefix = "KafkaCommonScriptingFunctions")
    fun listConnectorInfo(): List<PyDictionary> {
        // Builds each connector's dictionary by hand with three keys. Status goes through
        // toString, so scripts receive a string rather than a Java enum or object.
        return rpc.listConnectorInfo()
            .map { info ->
                PyDictionary().apply {
                    put("name", Py.java2py(info.name))
                    put("description", Py.java2py(info.description))
                    put("status", Py.java2py(info.status.toString()))
                }
            }
    }

    @JythonElement(docBundlePrefix = "KafkaCommonScriptingFunctions")
    @KeywordArgs(names = ["connector"], types = [String::class])
    fun listTopics(
        objects: Array<PyObject>,
        keywords: Array<String>,
    ): List<String> {
        // The class and method name passed to the parser tie these arguments to this method's
        // @KeywordArgs names and types.
        val args = getArgs(objects, keywords, "listTopics")

        val connector = args.requireString("connector")

        return rpc.listTopics(connector)
    }

    @JythonElement(docBundlePrefix = "KafkaCommonScriptingFunctions")
    @KeywordArgs(
        names = ["connector", "topic", "groupId", "options"],
        types = [String::class, String::class, String::class, PyDictionary::class],
    )
    fun listTopicPartitions(
        objects: Array<PyObject>,
        keywords: Array<String>,
    ): List<Int> {
        val args = getArgs(objects, keywords, "listTopicPartitions")

        val connector = args.requireString("connector")

        val topic = args.requireString("topic")

        val groupId = args.requireString("groupId")

        // Options are optional; when absent, getAsMap is empty and null is handed to
        // KafkaUtil.parse.
        return rpc.listTopicPartitions(connector, topic, groupId, KafkaUtil.parse(args.getAsMap("options").orElse(null)))
    }

    @JythonElement(docBundlePrefix = "KafkaCommonScriptingFunctions")
    @KeywordArgs(
        names = ["connector", "topic", "groupId", "options", "sizeCutoff", "timeoutMs"],
        types = [String::class, String::class, String::class, PyDictionary::class, Int::class, Long::class],
    )
    fun pollTopic(
        objects: Array<PyObject>,
        keywords: Array<String>,
    ): List<PyDictionary> {
        val args = getArgs(objects, keywords, "pollTopic")

        val connector = args.requireString("connector")

        val topic = args.requireString("topic")

        val groupId = args.requireString("groupId")

        // When omitted, sizeCutoff defaults to Int.MAX_VALUE, and the timeout below defaults to
        // 5000 ms.
        val sizeCutoff = args.getInteger("sizeCutoff").orElse(Int.MAX_VALUE)

        val timeoutMs = args.getLong("timeoutMs").orElse(5_000)

        return rpc.pollTopic(
            connector,
            topic,
            groupId,
            sizeCutoff,
            timeoutMs,
            KafkaUtil.parse(args.getAsMap("options").orElse(null)),
        ).map { record -> record.pyDict }
    }

    @JythonElement(docBundlePrefix = "KafkaCommonScriptingFunctions")
    @KeywordArgs(
        names = ["connector", "topic", "partition", "offset", "options", "sizeCutoff", "timeoutMs"],
        types = [String::class, String::class, Int::class, Long::class, PyDictionary::class, Int::class, Long::class],
    )
    fun pollPartition(
        objects: Array<PyObject>,
        keywords: Array<String>,
    ): List<PyDictionary> {
        val args = getArgs(objects, keywords, "pollPartition")

        val connector = args.requireString("connector")

        val topic = args.requireString("topic")

        // Unlike pollTopic, this takes no group id; partition and offset are required, and a
        // missing one fails in the parser before any RPC is made.
        val partition = args.requireInteger("partition")

        val offset = args.requireLong("offset")

        // Same defaults as pollTopic: Int.MAX_VALUE for sizeCutoff and 5000 ms for timeoutMs when
        // the script leaves them out.
        val sizeCutoff = args.getInteger("sizeCutoff").orElse(Int.MAX_VALUE)

        val timeoutMs = args.getLong("timeoutMs").orElse(5_000)

        return rpc.pollPartition(
            connector,
            topic,
            partition,
            offset,
            sizeCutoff,
            timeoutMs,
            KafkaUtil.parse(args.getAsMap("options").orElse(null)),
        ).map { record -> record.pyDict }
    }

    @JythonElement(docBundlePrefix = "KafkaCommonScriptingFunctions")
    @KeywordArgs(
        names = ["connector", "topic", "partition", "recordCount", "options"],
        types = [String::class, String::class, Int::class, Int::class, PyDictionary::class],
    )
    fun seekLatest(
        objects: Array<PyObject>,
        keywords: Array<String>,
    ): List<PyDictionary> {
        val args = getArgs(objects, keywords, "seekLatest")

        val connector = args.requireString("connector")
        val topic = args.requireString("topic")
        val partition = args.requireInteger("partition")
        // recordCount has no default, so the script must always give it.
        val recordCount = args.requireInteger("recordCount")

        return rpc.seekLatest(
            connector,
            topic,
            partition,
            recordCount,
            KafkaUtil.parse(args.getAsMap("options").orElse(null)),
        ).map { record -> record.pyDict }
    }

    @JythonElement(docBundlePrefix = "KafkaCommonScriptingFunctions")
    @KeywordArgs(
        names = ["connector", "topic", "key", "value", "partition", "timestamp", "headerKeys", "headerValues", "options"],
        types = [
            String::class,
            String::class,
            String::class,
            String::class,
            Int::class,
            Long::class,
            PyList::class,
            PyList::class,
            PyDictionary::class,
        ],
    )
    fun sendRecord(
        objects: Array<PyObject>,
        keywords: Array<String>,
    ): PyDictionary {
        val args = getArgs(objects, keywords, "sendRecord")

        // The returned metadata is converted with pyDict, so the script receives a dictionary
        // rather than a Java object.
        return rpc.sendRecord(createSendRecord(args)).pyDict
    }

    /**
     * Connector, topic, key and value are required, so a missing one raises during parsing.
     * Partition and timestamp become null when the script omits them.
     */
    private fun createSendRecord(args: PyArgParser): KafkaSendRecord {
        // The header lists stay null when omitted, and the conversions below are applied only when
        // a list is present. Keys become a string array, while values keep their element types.
        val headerKeys = args.getTyped("headerKeys", PyList::class.java).orElse(null)
        val headerValues = args.getTyped("headerValues", PyList::class.java).orElse(null)

        // Connector is passed by position and the other fields by name. An absent options
        // dictionary reaches KafkaUtil.parse as null.
        return KafkaSendRecord(
            args.requireString("connector"),
            topic = args.requireString("topic"),
            key = args.requireString("key"),
            value = args.requireString("value"),
            partition = args.getInteger("partition").orElse(null),
            timestamp = args.getLong("timestamp").orElse(null),
            headerKeys = headerKeys?.toStringArray(),
            headerValues = headerValues?.toAnyArray(),
            options = KafkaUtil.parse(args.getAsMap("options").orElse(null)),
        )
    }

    @JythonElement(docBundlePrefix = "KafkaCommonScriptingFunctions")
    @KeywordArgs(
        names = ["connector", "topic", "key", "value", "partition", "timestamp", "headerKeys", "headerValues", "options"],
        types = [
            String::class,
            String::class,
            String::class,
            String::class,
            Int::class,
            Long::class,
            PyList::class,
            PyList::class,
            PyDictionary::class,
        ],
    )
    fun sendRecordAsync(
        objects: Array<PyObject>,
        keywords: Array<String>,
    ) {
        // Arguments are parsed against sendRecord's keyword spec, which lists the same names and
        // types as this method's annotation.
        val args = getArgs(objects, keywords, "sendRecord")
        // The script gets no return value, so it receives no metadata and no outcome from this
        // call.
        rpc.sendRecordAsync(createSendRecord(args))
    }

    /**
     * Every scripted method funnels through here. Because the method name is a plain string,
     * renaming a scripted function without updating the string passed in breaks argument parsing
     * for it.
     */
    private fun getArgs(
        objects: Array<PyObject>,
        keywords: Array<String>,
        method: String,
    ): PyArgParser = PyArgParser.parseArgs(objects, keywords, KafkaCommonScriptingFunctions::class.java, method)
}
