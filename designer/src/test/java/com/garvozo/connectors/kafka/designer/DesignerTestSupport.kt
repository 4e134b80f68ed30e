/*
 * Shared fixture for the designer tests. A lazily started gateway host with two connectors on a
 * local broker is reached in-process by the designer's RPC. It also provides a common event-stream
 * context and helpers to run code on the Swing thread and to poll an editor's config.
 */
package com.garvozo.connectors.kafka.designer

import com.garvozo.connectors.kafka.common.KafkaModule
import com.garvozo.connectors.kafka.gateway.KafkaGatewayHook
import com.garvozo.eventstream.designer.api.ConfigEditor
import com.garvozo.eventstream.designer.api.EventStreamContext
import com.garvozo.stubs.GatewayHost
import com.garvozo.stubs.LocalKafkaBroker
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import javax.swing.SwingUtilities

/** A gateway with one connector on a local broker, reached by the designer's RPC in this JVM. */
object DesignerTestSupport {
    /**
     * Lazy, so the broker and gateway start once, on first access, and are shared by every test in
     * the JVM. Both connectors use the same settings.
     */
    val gateway by lazy {
        GatewayHost(KafkaGatewayHook(), KafkaModule.MODULE_ID).apply {
            val settings = JsonParser.parseString("""{"bootstrapServers": ["${LocalKafkaBroker().bootstrapServers}"]}""").asJsonObject
            createConnector(KafkaModule.SERVICE_CONNECTOR_TYPE_ID, "local", settings)
            createConnector(KafkaModule.SERVICE_CONNECTOR_TYPE_ID, "other", settings)
        }
    }

    val context = EventStreamContext("project")

    /**
     * Blocks until the action has run on the Swing thread, so the caller's next check sees the
     * edits. invokeAndWait cannot be called from that thread itself.
     */
    fun onEdt(action: () -> Unit) = SwingUtilities.invokeAndWait(action)

    /** Waits until [check] passes on the editor's config. */
    fun ConfigEditor.awaitConfig(check: (JsonObject) -> Unit) {
        // Retries every 20 ms for up to 5 s and returns as soon as check passes. After the
        // deadline the last AssertionError is rethrown. Any other exception propagates at once.
        val deadline = System.currentTimeMillis() + 5_000
        while (true) {
            try {
                return check(getConfig())
            } catch (e: AssertionError) {
                if (System.currentTimeMillis() > deadline) throw e
                Thread.sleep(20)
            }
        }
    }
}
