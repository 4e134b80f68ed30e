/*
 * Each call returns a new empty ConcurrentHashMap of runners keyed by loop key, allowing
 * concurrent adds and removes.
 */
package com.garvozo.connectors.kafka.gateway.connector

import com.garvozo.connectors.kafka.gateway.connector.polling.KafkaPollLoopRunner
import java.util.concurrent.ConcurrentHashMap

internal object PollingLoopsInitializer : () -> ConcurrentHashMap<String, KafkaPollLoopRunner> {

    override operator fun invoke(): ConcurrentHashMap<String, KafkaPollLoopRunner> = ConcurrentHashMap()
}
