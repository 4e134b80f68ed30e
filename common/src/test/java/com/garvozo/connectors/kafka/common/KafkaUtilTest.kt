/*
 * Checks three things. parse coerces Jython keys and values to strings and drops blank ones.
 * toKeyPairs splits lines at the first equals sign. The two KafkaModule logging setters reach
 * their intended loggers.
 */
package com.garvozo.connectors.kafka.common

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.LoggerContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.python.core.Py
import org.python.core.PyDictionary
import org.slf4j.LoggerFactory

@Timeout(30)
class KafkaUtilTest {

    @Test
    fun `parse coerces Python keys and values to strings and drops blank ones`() {
        val dict = PyDictionary().apply {
            put(Py.newString("linger.ms"), Py.newInteger(5))
            put(Py.newString("acks"), Py.newString("all"))
            put(Py.newString("blank"), Py.newString(" "))
            put(Py.newString("none"), Py.None)
            put(Py.newString(""), Py.newString("x"))
        }
        // Integer 5 becomes "5". The blank value, the None value and the empty key are all
        // dropped.
        assertEquals(mapOf("linger.ms" to "5", "acks" to "all"), KafkaUtil.parse(dict))
        assertNull(KafkaUtil.parse(null))
    }

    @Test
    fun `toKeyPairs splits key=value lines on the first equals sign`() {
        assertEquals(
            listOf("a" to "1", "b" to "x=y"),
            KafkaUtil.toKeyPairs("a=1\r\nb=x=y\nc").getOrThrow(),
        )
    }

    @Test
    fun `driver and module logging levels are set on their loggers`() {
        val context = LoggerFactory.getILoggerFactory() as LoggerContext
        KafkaModule.setDriverLogging(Level.ERROR)
        KafkaModule.setModuleLogging(Level.DEBUG)
        // Driver logging is set on the Kafka clients logger. Module logging is set on whatever
        // logger KafkaModule.logger names.
        assertEquals(Level.ERROR, context.getLogger("org.apache.kafka.clients").effectiveLevel)
        assertEquals(Level.DEBUG, context.getLogger(KafkaModule.logger("Any").name).effectiveLevel)
    }
}
