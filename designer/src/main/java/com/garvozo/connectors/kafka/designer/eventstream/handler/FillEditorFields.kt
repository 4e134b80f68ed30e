/*
 * Copies the connector, topic, partition, timestamp, key, value and headers of a
 * KafkaHandlerConfig into the matching editor widgets, one assignment each. The CoroutineScope
 * parameter only fits the suspend (CoroutineScope) -> Unit type; the body never reads it.
 */
package com.garvozo.connectors.kafka.designer.eventstream.handler

import com.garvozo.connectors.kafka.common.eventstream.KafkaHandlerConfig

import kotlinx.coroutines.CoroutineScope

/**
 * Applies [config] to the editor's fields.
 */
internal class FillEditorFields(
    private val config: KafkaHandlerConfig,
    private val editor: KafkaHandlerEditor,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        editor.connectorsCombo.selectedItem = config.connector
        editor.topicField.expressionValue = config.topic
        editor.partitionField.expressionValue = config.partition
        editor.timestampField.expressionValue = config.timestamp
        editor.keyField.expressionValue = config.key
        editor.valueField.expressionValue = config.value
        editor.headerTable.content = config.headers
    }
}
