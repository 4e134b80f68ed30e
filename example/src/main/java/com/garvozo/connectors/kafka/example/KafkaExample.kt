/*
 * Runs the module outside a real gateway, from the command line. It starts a local broker and a
 * gateway host with the Kafka hook, creates the connector from the settings file, and waits for it
 * to turn valid. It then optionally serves the settings web UI, starts a stream, runs each script
 * and shows the designer editors. The broker and host are closed by use blocks before the process
 * exits.
 */
package com.garvozo.connectors.kafka.example

import com.garvozo.connectors.kafka.common.KafkaModule
import com.garvozo.connectors.kafka.designer.KafkaDesignerHook
import com.garvozo.connectors.kafka.gateway.KafkaGatewayHook
import com.garvozo.connectors.kafka.gateway.connector.KafkaServiceConnector
import com.garvozo.eventstream.designer.api.EventStreamContext
import com.garvozo.eventstream.gateway.EventStreamManager
import com.garvozo.ignition.common.licensing.LicenseState
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.stubs.GatewayHost
import com.garvozo.stubs.LocalKafkaBroker
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.awt.GridLayout
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import java.util.concurrent.CountDownLatch
import javax.swing.BorderFactory
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.SwingUtilities
import kotlin.system.exitProcess
import com.garvozo.eventstream.designer.EventStreamManager as DesignerEventStreamManager

private fun readJson(path: String): JsonObject = JsonParser.parseString(File(path).readText()).asJsonObject

/**
 * Does the host's part and no more: starts a local broker and the gateway with this module, creates the
 * connector of the settings file, runs each Jython script with `system.kafka` bound (while the `--stream`
 * runs, when given) and with `--designer` shows the Kafka source and handler editors until their window closes.
 *
 * With `--web PORT` it also serves the gateway web UI's connector settings form on localhost until stopped.
 *
 * Usage: [--settings FILE] [--stream FILE] [--designer] [--web PORT] [SCRIPT...]
 */
fun main(args: Array<String>) {
    // Returns the argument that follows the first occurrence of the option, or null when the
    // option is absent.
    val valueOf = { option: String -> args.indexOf(option).takeIf { it >= 0 }?.let { args[it + 1] } }
    val connectorFile = readJson(valueOf("--settings") ?: "example/samples/connector.json")
    val stream = valueOf("--stream")?.let(::readJson)
    // Keeps every argument that is not an option and not an option's value. For example,
    // `--settings s.json a.py --designer b.py` gives a.py and b.py.
    val scripts = args.filterIndexed { i, arg -> !arg.startsWith("--") && args.getOrNull(i - 1) !in setOf("--settings", "--stream", "--web") }

    LocalKafkaBroker().use { broker ->
        GatewayHost(KafkaGatewayHook(), KafkaModule.MODULE_ID).use { host ->
            val settings = connectorFile.getAsJsonObject("settings")
            // The local broker is used only when the settings file names no bootstrap servers.
            if (!settings.has("bootstrapServers")) settings.add("bootstrapServers", JsonArray().apply { add(broker.bootstrapServers) })
            val name = connectorFile.get("name").asString
            val connector = host.createConnector(
                KafkaModule.SERVICE_CONNECTOR_TYPE_ID, name, settings, description = connectorFile.get("description")?.asString,
            ) as KafkaServiceConnector
            val deadline = System.currentTimeMillis() + 30_000
            // Polls every 100 ms for up to 30 s. It carries on even if the connector never becomes
            // valid, and prints whatever status it reached.
            while (connector.info().status.status != "VALID" && System.currentTimeMillis() < deadline) Thread.sleep(100)
            println("Connector '$name' on ${broker.bootstrapServers}: ${connector.info().status}")

            val web = valueOf("--web")?.let { port ->
                serveWebUi(host.context, host.hook.getExtensionPoints().single(), settings, port.toInt()).also {
                    println("Web UI: http://localhost:${it.address.port}/")
                }
            }
            // The stream is started before the scripts, so they run while it runs, and it is
            // closed only after them.
            val running = stream?.let { EventStreamManager.get(host.context).startStream(it) }
            for (script in scripts) {
                println("== $script")
                // A failing script is reported, and the remaining scripts still run.
                runCatching { host.scriptManager.runScript(File(script).readText()) }.onFailure { println("Error in $script: $it") }
            }
            if ("--designer" in args) showEditors(stream)
            // With --web the thread sleeps indefinitely, so the stream close and the exit below
            // run only when no web UI was requested.
            if (web != null) Thread.sleep(Long.MAX_VALUE)
            running?.close()
        }
    }
    // Exits explicitly once the broker and host are closed, ending any threads still alive.
    exitProcess(0)
}

/** Starts the designer hook and shows the registered source and handler editors, printing their configs on close. */
private fun showEditors(stream: JsonObject?) {
    // The Event Streams module id must be present, or the hook registers no delegates and the
    // lookups below throw.
    val designer = DesignerContext(setOf(KafkaModule.MODULE_ID, KafkaModule.EVENT_STREAM_MODULE_ID))
    KafkaDesignerHook().startup(designer, LicenseState.UNLICENSED)
    val registries = DesignerEventStreamManager.get(designer)!!
    val context = EventStreamContext("example")
    val source = registries.sourceRegistry[KafkaModule.EVENT_STREAM_SOURCE_ID].getEditor(context)
    val handler = registries.handlerRegistry[KafkaModule.EVENT_STREAM_HANDLER_ID].getEditor(context)
    // The source takes the stream's "source.config" and the handler takes the "config" of the
    // first handler. A missing part gives each editor its default config.
    source.initialize(context, stream?.getAsJsonObject("source")?.getAsJsonObject("config"))
    handler.initialize(context, stream?.getAsJsonArray("handlers")?.firstOrNull()?.asJsonObject?.getAsJsonObject("config"))

    // Released when the window closes. The main thread waits on it below.
    val closed = CountDownLatch(1)
    SwingUtilities.invokeLater {
        JFrame("Kafka Event Streams editors").apply {
            contentPane = JPanel(GridLayout(1, 2, 16, 0)).apply {
                border = BorderFactory.createEmptyBorder(12, 12, 12, 12)
                add(source.apply { border = BorderFactory.createTitledBorder("Kafka source") })
                add(handler.apply { border = BorderFactory.createTitledBorder("Kafka handler") })
            }
            // Disposing on close is what fires windowClosed and releases the latch.
            defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
            addWindowListener(object : WindowAdapter() {
                override fun windowClosed(e: WindowEvent) = closed.countDown()
            })
            pack()
            isVisible = true
        }
    }
    closed.await()
    // Printed after the window closes, so the output includes every edit made in the editors.
    println("Source config: ${source.getConfig()}")
    println("Handler config: ${handler.getConfig()}")
    // Cancels each editor's coroutines.
    source.dispose()
    handler.dispose()
}
