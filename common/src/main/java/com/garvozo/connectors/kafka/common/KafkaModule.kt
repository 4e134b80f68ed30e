/*
 * Holds the module's identifiers, plus helpers that make module-scoped loggers and change Logback
 * levels at runtime for the module and the Kafka client library.
 */
package com.garvozo.connectors.kafka.common

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.LoggerContext
import com.garvozo.ignition.common.util.LogUtil
import com.garvozo.ignition.common.util.LoggerEx
import org.slf4j.LoggerFactory

object KafkaModule {
    const val MODULE_ID = "com.garvozo.connectors.kafka"
    const val PREFIX = "kafka"
    const val BASE_SCRIPT_PATH = "system.$PREFIX"
    const val SERVICE_CONNECTOR_TYPE_ID = "kafka"

    /** Event Streams constants */
    const val EVENT_STREAM_MODULE_ID = "com.garvozo.eventstream"
    /**
     * Built from MODULE_ID, giving "com.garvozo.connectors.kafka.eventstream.source".
     */
    const val EVENT_STREAM_SOURCE_ID = "$MODULE_ID.eventstream.source"
    const val EVENT_STREAM_HANDLER_ID = "$MODULE_ID.eventstream.handler"

    fun logger(name: String): LoggerEx = LogUtil.getModuleLogger(MODULE_ID, name)
    /**
     * Uses only the simple name, so same-named classes in different packages get the same logger.
     */
    fun <T>logger(clazz: Class<T>): LoggerEx = logger(clazz.simpleName)

    /**
     * The cast requires SLF4J to be bound to Logback; the level also applies to every
     * "org.apache.kafka" child logger that has no level of its own.
     */
    fun setDriverLogging(level: Level) = (LoggerFactory.getILoggerFactory() as LoggerContext).getLogger("org.apache.kafka").run {
        this.level = level
    }

    fun setModuleLogging(level: Level) = (LoggerFactory.getILoggerFactory() as LoggerContext).getLogger(MODULE_ID).run {
        this.level = level
    }
}
