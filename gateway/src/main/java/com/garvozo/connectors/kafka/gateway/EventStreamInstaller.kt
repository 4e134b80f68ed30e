/*
 * Registers Kafka event-stream support with the event-stream manager: one source factory and one
 * handler factory, both built from the gateway's service connector manager.
 */
package com.garvozo.connectors.kafka.gateway

import com.garvozo.connectors.kafka.gateway.eventstream.KafkaEventStreamHandler
import com.garvozo.connectors.kafka.gateway.eventstream.KafkaEventStreamSource
import com.garvozo.eventstream.gateway.EventStreamManager
import com.garvozo.ignition.gateway.model.GatewayContext

object EventStreamInstaller {

    fun setup(context: GatewayContext) {
        // run makes the manager the receiver of the block. KafkaGatewayHook calls this only after
        // it finds the event-stream module pending or active.
        EventStreamManager.get(context).run {
            sourceRegistry.register(
                KafkaEventStreamSource.createFactory(context.serviceConnectorManager),
            )
            handlerRegistry.register(
                KafkaEventStreamHandler.createFactory(context.serviceConnectorManager),
            )
        }
    }

}
