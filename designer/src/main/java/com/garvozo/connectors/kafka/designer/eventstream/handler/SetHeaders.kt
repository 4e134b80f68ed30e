/*
 * Returns a copy of the config with the headers list replaced, fitting UpdateConfigFromFlow's
 * update parameter.
 */
package com.garvozo.connectors.kafka.designer.eventstream.handler

import com.garvozo.connectors.kafka.common.eventstream.KafkaHandlerConfig

internal object SetHeaders :
    (KafkaHandlerConfig, List<KafkaHandlerConfig.Header>) -> KafkaHandlerConfig {
    override fun invoke(cfg: KafkaHandlerConfig, v: List<KafkaHandlerConfig.Header>): KafkaHandlerConfig =
        cfg.copy(headers = v)
}
