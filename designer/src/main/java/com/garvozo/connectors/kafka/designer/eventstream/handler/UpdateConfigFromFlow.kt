package com.garvozo.connectors.kafka.designer.eventstream.handler

import com.garvozo.connectors.kafka.common.eventstream.KafkaHandlerConfig

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect

/**
 * Collects [flow] and folds each emitted field into the view model's config through [update].
 */
internal class UpdateConfigFromFlow<T>(
    private val flow: Flow<T>,
    private val editor: KafkaHandlerEditor,
    private val update: (KafkaHandlerConfig, T) -> KafkaHandlerConfig,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspends until flow completes or the calling coroutine is cancelled; scope itself is not
     * used.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        flow.collect { field ->
            editor.vm.updateConfig { update(this, field) }
        }
    }
}
