package com.garvozo.connectors.kafka.common.rpc

import java.io.Serializable

/**
 * One record header carried over RPC; value holds the raw header bytes and may be null.
 */
@Suppress("unused")
data class KafkaHeader(
    /**
     * The key of a Kafka record header
     */
    val key: String,
    /**
     * The bytes from a [org.apache.kafka.common.header.Header.value]
     */
    val value: ByteArray?
) : Serializable {

    companion object {

        /**
         * A fixed serialVersionUID keeps Java serialization compatible when the class is
         * recompiled.
         */
        @Suppress("ConstPropertyName")
        private const val serialVersionUID = -7482867913751090878L
    }
}
