/*
 * Starts KafkaDesignerHook on designer contexts with and without the Event Streams module, and on
 * the Edge edition. Checks which source and handler delegates get registered. Also checks that the
 * designer RPC lists the gateway's connectors.
 */
package com.garvozo.connectors.kafka.designer

import com.garvozo.connectors.kafka.common.KafkaModule
import com.garvozo.eventstream.designer.EventStreamManager
import com.garvozo.ignition.common.licensing.LicenseState
import com.garvozo.ignition.common.model.PlatformEdition
import com.garvozo.ignition.designer.model.DesignerContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout

@Timeout(60)
class KafkaDesignerHookTest {
    /**
     * Each call builds a new context holding the Kafka module plus the given module ids, and
     * starts the hook unlicensed.
     */
    private fun startup(vararg modules: String) = DesignerContext(setOf(KafkaModule.MODULE_ID, *modules)).also {
        KafkaDesignerHook().startup(it, LicenseState.UNLICENSED)
    }

    @Test
    fun `startup registers the source and handler delegates when Event Streams is there`() {
        EventStreamManager.get(startup(KafkaModule.EVENT_STREAM_MODULE_ID))!!.run {
            assertEquals(KafkaModule.EVENT_STREAM_SOURCE_ID, sourceRegistry[KafkaModule.EVENT_STREAM_SOURCE_ID].getType())
            assertEquals(KafkaModule.EVENT_STREAM_HANDLER_ID, handlerRegistry[KafkaModule.EVENT_STREAM_HANDLER_ID].getType())
        }
        // Without the Event Streams module id nothing is registered, so the registry lookup
        // throws.
        val without = EventStreamManager.get(startup())!!
        assertThrows(IllegalArgumentException::class.java) { without.handlerRegistry[KafkaModule.EVENT_STREAM_HANDLER_ID] }
    }

    @Test
    fun `startup does nothing on Edge`() {
        // The edition is global state. It is set back to STANDARD in finally so later tests don't
        // run as Edge.
        PlatformEdition.current = PlatformEdition.EDGE
        try {
            val context = startup(KafkaModule.EVENT_STREAM_MODULE_ID)
            assertThrows(IllegalArgumentException::class.java) { EventStreamManager.get(context)!!.sourceRegistry[KafkaModule.EVENT_STREAM_SOURCE_ID] }
        } finally {
            PlatformEdition.current = PlatformEdition.STANDARD
        }
    }

    @Test
    fun `RPC reaches the gateway's Kafka functions`() {
        // Touching the gateway creates both connectors before RPC lists them. The names are sorted
        // so the check doesn't depend on listing order.
        DesignerTestSupport.gateway
        assertEquals(listOf("local", "other"), KafkaDesignerHook.RPC.listConnectorInfo().map { it.name }.sorted())
    }
}
