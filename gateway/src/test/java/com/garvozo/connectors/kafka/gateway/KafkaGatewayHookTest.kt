/*
 * Tests the Kafka gateway hook's setup as the host runs it. Setup is refused on the Edge edition
 * and for a hook the host did not load. A normal setup registers the web UI module, the connector
 * extension point, RPC handlers, the system.kafka scripts and the Event Streams factories. Event
 * Streams registration is skipped when that module's state is FAULTED or null. Each test closes
 * its host through use, so no gateway outlives it.
 */
package com.garvozo.connectors.kafka.gateway

import com.garvozo.connectors.kafka.common.KafkaModule
import com.garvozo.connectors.kafka.gateway.rpc.KafkaGatewayRpcFunctions
import com.garvozo.eventstream.gateway.EventStreamManager
import com.garvozo.ignition.common.model.PlatformEdition
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.model.ModuleState
import com.garvozo.ignition.gateway.rpc.GatewayRpcImplementation
import com.garvozo.ignition.gateway.web.nav.ReactComponentInfo
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import java.io.File

/**
 * JUnit applies this 60-second limit to each test method in the class, not to the class as a
 * whole.
 */
@Timeout(60)
class KafkaGatewayHookTest {

    @Test
    fun `setup refuses the Edge edition with its warning, and a hook that is not the loaded module's`() {
        // The edition is a single global value read by every gateway started in this JVM, so the
        // finally block must put back STANDARD or later tests would be refused too.
        PlatformEdition.current = PlatformEdition.EDGE
        try {
            val error = assertThrows(IllegalStateException::class.java) { TestGateway.start() }
            // The expected text is the EDGE warning template with the module name filled in as
            // "kafka".
            assertEquals("The kafka module is not available on the Edge edition.", error.message)
        } finally {
            PlatformEdition.current = PlatformEdition.STANDARD
        }
        // This hook was never loaded by a host under KafkaModule.MODULE_ID, so its setup must
        // throw even though the edition is back to STANDARD.
        assertThrows(IllegalStateException::class.java) { KafkaGatewayHook().setup(GatewayContext(File("target"))) }
    }

    @Test
    fun `setup registers the web UI module, connector type, RPC, scripting and Event Streams`() {
        // Starting with Event Streams PENDING rather than the default ACTIVE shows that a pending
        // module also gets its source and handler registered.
        TestGateway.start(ModuleState.PENDING).use { host ->
            val hook = host.context.moduleManager.getModule(KafkaModule.MODULE_ID)!!.hook!!
            assertEquals(listOf(KafkaGatewayHook.jsModule), host.context.webResourceManager.systemJsModuleRegistry)
            val extensionPoint = hook.getExtensionPoints().single()
            assertEquals(KafkaModule.SERVICE_CONNECTOR_TYPE_ID, extensionPoint.typeId)
            assertEquals("KafkaConnectors", (extensionPoint.getWebUiComponent(null).get() as ReactComponentInfo).componentName)
            assertTrue(GatewayRpcImplementation.get(KafkaModule.MODULE_ID)!!.handlers.single() is KafkaGatewayRpcFunctions)
            // No connector was created in this host, so an empty list shows only that the
            // system.kafka functions are registered and callable from Jython.
            host.scriptManager.runScript("assert system.kafka.listConnectorInfo() == []")
            EventStreamManager.get(host.context).run {
                // Registry lookup throws when nothing is registered, so reaching the equality
                // check already proves registration; the check then confirms the factory's type
                // matches its id.
                assertEquals(KafkaModule.EVENT_STREAM_SOURCE_ID, sourceRegistry[KafkaModule.EVENT_STREAM_SOURCE_ID].type)
                assertEquals(KafkaModule.EVENT_STREAM_HANDLER_ID, handlerRegistry[KafkaModule.EVENT_STREAM_HANDLER_ID].type)
            }
        }
    }

    @Test
    fun `Event Streams is left alone unless its module is pending or active`() {
        // FAULTED and null are the two states, besides PENDING and ACTIVE, that the hook must
        // treat as "leave Event Streams alone".
        for (state in listOf(ModuleState.FAULTED, null)) {
            TestGateway.start(state).use { host ->
                assertThrows(IllegalArgumentException::class.java) {
                    // Registry.get fails through requireNotNull with IllegalArgumentException when
                    // no factory has that type, so this throw proves the hook registered no
                    // source.
                    EventStreamManager.get(host.context).sourceRegistry[KafkaModule.EVENT_STREAM_SOURCE_ID]
                }
            }
        }
    }
}
