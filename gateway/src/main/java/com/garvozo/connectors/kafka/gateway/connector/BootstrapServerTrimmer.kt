/*
 * Strips leading and trailing whitespace from one bootstrap server entry.
 */
package com.garvozo.connectors.kafka.gateway.connector

internal object BootstrapServerTrimmer : (String) -> CharSequence {

    override fun invoke(it: String): CharSequence {
        return it.trim()
    }

}
