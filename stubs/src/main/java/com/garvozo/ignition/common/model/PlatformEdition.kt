// Stand-in for the platform host: the edition the platform runs as.
package com.garvozo.ignition.common.model

enum class PlatformEdition(val warningMessageTemplate: String) {
    STANDARD(""),
    EDGE("The %s module is not available on the Edge edition."),
    ;

    companion object {
        @Volatile
        var current = STANDARD

        @JvmStatic
        fun get() = current

        @JvmStatic
        fun isEdge() = current == EDGE
    }
}
