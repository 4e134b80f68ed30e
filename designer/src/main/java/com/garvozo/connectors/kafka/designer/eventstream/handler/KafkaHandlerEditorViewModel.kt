/*
 * Specializes the generic editor view model for KafkaHandlerConfig. It starts from the config
 * fromJson gives for no JSON, and reads, replaces and serializes its properties list.
 */
package com.garvozo.connectors.kafka.designer.eventstream.handler

import com.garvozo.connectors.kafka.common.eventstream.KafkaHandlerConfig
import com.garvozo.connectors.kafka.designer.eventstream.KafkaEditorViewModel
import kotlinx.coroutines.CoroutineScope

class KafkaHandlerEditorViewModel(scope: CoroutineScope) : KafkaEditorViewModel<KafkaHandlerConfig>(
    scope,
    KafkaHandlerConfig.fromJson(null),
    KafkaHandlerConfig::properties,
    { copy(properties = it) },
    KafkaHandlerConfig::toJson,
)
