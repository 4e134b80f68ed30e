/*
 * Registers the Kafka source and handler design delegates with the event stream manager for a
 * designer context; if the manager lookup returns null, neither is registered.
 */
package com.garvozo.connectors.kafka.designer

import com.garvozo.connectors.kafka.designer.eventstream.handler.KafkaHandlerDesignDelegate
import com.garvozo.connectors.kafka.designer.eventstream.source.KafkaSourceDesignDelegate
import com.garvozo.eventstream.designer.EventStreamManager
import com.garvozo.ignition.designer.model.DesignerContext

object EventStreamInstaller {
  fun registerSourceAndHandler(context: DesignerContext) {
    EventStreamManager.get(context)?.run {
      sourceRegistry.register(KafkaSourceDesignDelegate())
      handlerRegistry.register(KafkaHandlerDesignDelegate())
    }
  }
}
