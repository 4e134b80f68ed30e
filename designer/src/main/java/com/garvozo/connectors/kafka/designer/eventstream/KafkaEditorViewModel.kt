package com.garvozo.connectors.kafka.designer.eventstream

import com.garvozo.connectors.kafka.common.eventstream.KafkaProperty
import com.garvozo.connectors.kafka.designer.KafkaDesignerHook
import com.garvozo.ignition.common.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds an editor's config: [config] emits what [setConfig] is given so the editor fills its fields, while
 * [updateConfig] folds an edit into the current config without echoing it back to the fields.
 */
open class KafkaEditorViewModel<C : Any>(
    scope: CoroutineScope,
    initial: C,
    private val propertiesOf: (C) -> List<KafkaProperty>,
    withProperties: C.(List<KafkaProperty>) -> C,
    private val toJson: (C) -> JsonObject,
) {
    private val current = MutableStateFlow(initial)
    /**
     * replay = 1 lets a collector that subscribes after setConfig still receive the latest config.
     * current is separate, so updateConfig never emits here.
     */
    private val configs = MutableSharedFlow<C>(replay = 1)

    val config: Flow<C> = configs

    /** The names of the gateway's Kafka connectors. */
    val connectors: Flow<List<String>> = flow { emit(KafkaDesignerHook.RPC.listConnectorInfo().map { it.name }) }

    /** The property table's model; its edits land in the config's properties. */
    val propertiesModel = KafkaStaticPropertyTableModel()

    init {
        // Property table changes are folded into the current config. setConfig re-initializes the
        // table, so loaded properties also pass through here.
        scope.launch { propertiesModel.properties.collect { properties -> updateConfig { withProperties(properties) } } }
    }

    fun setConfig(config: C) {
        current.value = config
        configs.tryEmit(config)
        propertiesModel.initialize(propertiesOf(config))
    }

    /**
     * StateFlow.update can retry under contention, so update may run more than once and must not
     * have side effects.
     */
    fun updateConfig(update: C.() -> C) = current.update(update)

    fun jsonConfig(): JsonObject = toJson(current.value)
}
