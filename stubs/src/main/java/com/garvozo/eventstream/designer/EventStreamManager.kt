// Stand-in for the Event Streams module's designer host: registries of source and handler design delegates, the
// context their editors get, and the editor bases. Expressions are checked by the gateway stand-in's evaluation.
package com.garvozo.eventstream.designer

import com.garvozo.eventstream.designer.api.handler.EventStreamHandlerDesignDelegate
import com.garvozo.eventstream.designer.api.source.EventStreamSourceDesignDelegate
import com.garvozo.eventstream.gateway.Registry
import com.garvozo.ignition.designer.model.DesignerContext
import java.util.concurrent.ConcurrentHashMap

class EventStreamManager private constructor() {
    val sourceRegistry = Registry(EventStreamSourceDesignDelegate::getType)
    val handlerRegistry = Registry(EventStreamHandlerDesignDelegate::getType)

    companion object {
        private val managers = ConcurrentHashMap<DesignerContext, EventStreamManager>()

        @JvmStatic
        fun get(context: DesignerContext): EventStreamManager? = managers.getOrPut(context) { EventStreamManager() }
    }
}
