/*
 * Registers the Kafka source type with Event Streams in the designer. Each editor request gets a
 * new KafkaSourceEditor whose coroutines run on the default dispatcher.
 */
package com.garvozo.connectors.kafka.designer.eventstream.source

import com.garvozo.connectors.kafka.common.KafkaModule
import com.garvozo.eventstream.designer.api.EventStreamContext
import com.garvozo.eventstream.designer.api.source.EventStreamSourceDesignDelegate
import com.garvozo.eventstream.designer.api.source.SourceEditor
import kotlinx.coroutines.Dispatchers

class KafkaSourceDesignDelegate : EventStreamSourceDesignDelegate {

    override fun getType() = KafkaModule.EVENT_STREAM_SOURCE_ID

    override fun getEditor(context: EventStreamContext): SourceEditor = KafkaSourceEditor(Dispatchers.Default)
}
