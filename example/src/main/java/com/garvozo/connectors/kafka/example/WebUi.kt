// Stand-in for the platform's gateway web UI, as small as it can be: serves each registered SystemJS module from
// its module's mounted folder at /res/<alias>/..., the npm packages at /npm/..., and one page that renders the
// connector extension point's web UI component with the example connector's settings.
package com.garvozo.connectors.kafka.example

import com.garvozo.ignition.gateway.config.ExtensionPoint
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.web.nav.ReactComponentInfo
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress

fun serveWebUi(context: GatewayContext, extensionPoint: ExtensionPoint<*>, settings: JsonObject, port: Int): HttpServer {
    // Bound to loopback only; backlog 0 leaves the queue length to the system default.
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    for (module in context.webResourceManager.systemJsModuleRegistry) {
        val hook = checkNotNull(context.moduleManager.getModule(module.moduleId)?.hook)
        val prefix = "/res/${hook.getMountPathAlias().get()}"
        // Matches every path under the prefix; the rest of the path is looked up in the hook's
        // class loader under its mounted folder.
        server.createContext("$prefix/") { exchange ->
            val resource = hook.getMountedResourceFolder().get() + exchange.requestURI.path.removePrefix(prefix)
            exchange.reply(hook.javaClass.classLoader.getResourceAsStream(resource))
        }
    }
    server.createContext("/npm/") { exchange ->
        exchange.reply(File("node_modules", exchange.requestURI.path.removePrefix("/npm/")).takeIf { it.isFile && it.toPath().normalize().startsWith("node_modules") }?.inputStream())
    }
    val component = extensionPoint.getWebUiComponent(ExtensionPoint.ComponentType.SETTINGS).get() as ReactComponentInfo
    val connector = JsonObject().apply {
        addProperty("module", component.module.path)
        addProperty("component", component.componentName)
        add("settings", settings)
    }
    // Gives the page the component's module path, its name and the settings to render.
    server.createContext("/connector") { it.reply(connector.toString().byteInputStream(), "application/json") }
    // "/" matches every path no longer context claims, so each unknown path gets index.html.
    server.createContext("/") { it.reply(WebUiPage::class.java.getResourceAsStream("/web/index.html"), "text/html") }
    server.start()
    return server
}

private object WebUiPage

/**
 * use closes the exchange once the reply is sent.
 */
private fun HttpExchange.reply(body: InputStream?, type: String = "application/javascript") = use {
    if (body == null) {
        // -1 sends no body.
        sendResponseHeaders(404, -1)
    } else {
        responseHeaders.add("Content-Type", type)
        // 0 means the length is unknown, so the body is sent chunked.
        sendResponseHeaders(200, 0)
        body.use { it.copyTo(responseBody) }
    }
}
