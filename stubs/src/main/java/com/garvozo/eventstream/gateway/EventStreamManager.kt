// Stand-in for the Event Streams module's gateway host: source and handler registries, and one running stream
// at a time per call (a source config feeding handler configs), with a plain expression evaluation of events.
package com.garvozo.eventstream.gateway

import com.garvozo.ignition.common.JsonUtilities
import com.garvozo.ignition.common.expressions.ExpressionValue
import com.garvozo.ignition.gateway.model.GatewayContext
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap

data class Event(val key: Any?, val value: Any?, val timestamp: Long, val metadata: Map<String, Any?>) {
    /**
     * Constants give their text. Expressions are a reference to a field of the event (`{event.key}`, `{event.value}`,
     * `{event.timestamp}`, `{event.metadata.NAME}`), a quoted string or a whole number. Blank gives null.
     */
    fun evaluate(expression: ExpressionValue): Any? {
        val text = expression.data().trim()
        if (text.isEmpty()) return null
        if (expression.type == ExpressionValue.Type.CONSTANT) return expression.data()
        REFERENCE.matchEntire(text)?.let { match ->
            val (field, name) = match.destructured
            return when (field) {
                "key" -> key
                "value" -> value
                "timestamp" -> timestamp
                "metadata" -> metadata[name.removePrefix(".")]
                else -> throw IllegalArgumentException("Unknown event field: $text")
            }
        }
        QUOTED.matchEntire(text)?.let { return it.groupValues[2] }
        return text.toLongOrNull() ?: throw IllegalArgumentException("Expression not supported by this host: $text")
    }

    private companion object {
        val REFERENCE = Regex("""\{event\.(\w+)(\.\w+)?}""")
        val QUOTED = Regex("""(["'])(.*)\1""")
    }
}

fun interface EventPublisher {
    fun publish(events: List<Event>)
}

interface EventStreamSource {
    fun start(publisher: EventPublisher)
    fun shutdown()
}

fun interface EventStreamHandler {
    fun handle(event: Event)
}

class EventStreamSourceFactory(val type: String, val create: (JsonObject) -> EventStreamSource)

class EventStreamHandlerFactory(val type: String, val create: (JsonObject) -> EventStreamHandler)

class Registry<F : Any>(private val typeOf: (F) -> String) {
    private val factories = ConcurrentHashMap<String, F>()

    fun register(factory: F) {
        factories[typeOf(factory)] = factory
    }

    operator fun get(type: String): F = requireNotNull(factories[type]) { "No factory registered for type '$type'" }
}

class EventStreamManager private constructor() {
    val sourceRegistry = Registry(EventStreamSourceFactory::type)
    val handlerRegistry = Registry(EventStreamHandlerFactory::type)

    /**
     * Starts the stream `{"source": {"type", "config"}, "handlers": [{"type", "config"}]}`: every event the source
     * publishes goes through each handler in turn before the source's publish returns. Closing stops the source.
     */
    fun startStream(stream: JsonObject): AutoCloseable {
        val handlers = JsonUtilities.readArray(stream, "handlers").get().map {
            val handler = it.asJsonObject
            handlerRegistry[JsonUtilities.readString(handler, "type", "")].create(handler.getAsJsonObject("config"))
        }
        val sourceJson = stream.getAsJsonObject("source")
        val source = sourceRegistry[JsonUtilities.readString(sourceJson, "type", "")].create(sourceJson.getAsJsonObject("config"))
        source.start { events -> events.forEach { event -> handlers.forEach { it.handle(event) } } }
        return AutoCloseable { source.shutdown() }
    }

    companion object {
        private val managers = ConcurrentHashMap<GatewayContext, EventStreamManager>()

        @JvmStatic
        fun get(context: GatewayContext): EventStreamManager = managers.getOrPut(context) { EventStreamManager() }
    }
}
