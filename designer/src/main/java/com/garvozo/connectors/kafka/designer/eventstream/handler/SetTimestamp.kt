/*
 * Returns a copy of the config with only timestamp replaced, matching the update function
 * UpdateConfigFromFlow applies per emission.
 */
package com.garvozo.connectors.kafka.designer.eventstream.handler

import com.garvozo.connectors.kafka.common.eventstream.KafkaHandlerConfig
import com.garvozo.ignition.common.expressions.ExpressionValue

internal object SetTimestamp : (KafkaHandlerConfig, ExpressionValue) -> KafkaHandlerConfig {
    override fun invoke(cfg: KafkaHandlerConfig, v: ExpressionValue): KafkaHandlerConfig =
        cfg.copy(timestamp = v)
}
