// Stand-in for the Event Streams module's designer host: the source design delegate and editor base.
package com.garvozo.eventstream.designer.api.source

import com.garvozo.eventstream.designer.api.ConfigEditor
import com.garvozo.eventstream.designer.api.EventStreamContext

abstract class SourceEditor : ConfigEditor()

interface EventStreamSourceDesignDelegate {
    fun getType(): String
    fun getEditor(context: EventStreamContext): SourceEditor
}
