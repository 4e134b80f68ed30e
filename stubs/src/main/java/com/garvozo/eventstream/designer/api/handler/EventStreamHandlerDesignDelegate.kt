// Stand-in for the Event Streams module's designer host: the handler design delegate and editor base.
package com.garvozo.eventstream.designer.api.handler

import com.garvozo.eventstream.designer.api.ConfigEditor
import com.garvozo.eventstream.designer.api.EventStreamContext

abstract class HandlerEditor : ConfigEditor()

interface EventStreamHandlerDesignDelegate {
    fun getType(): String
    fun getEditor(context: EventStreamContext): HandlerEditor
}
