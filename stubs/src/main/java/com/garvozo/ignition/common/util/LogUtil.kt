// Stand-in for the platform host's logging: module loggers over slf4j, with logback as the binding.
package com.garvozo.ignition.common.util

import org.slf4j.Logger
import org.slf4j.LoggerFactory

object LogUtil {
    @JvmStatic
    fun getModuleLogger(moduleId: String, name: String): LoggerEx = LoggerEx(LoggerFactory.getLogger("$moduleId.$name"))
}

class LoggerEx(private val delegate: Logger) : Logger by delegate {
    fun warnf(format: String, vararg args: Any?) = warn(format.format(*args))

    fun tracef(format: String, vararg args: Any?) = trace(format.format(*args))

    /** A trailing [Throwable] is logged as the cause. */
    fun errorf(format: String, vararg args: Any?) = when (val cause = args.lastOrNull()) {
        is Throwable -> error(format.format(*args.dropLast(1).toTypedArray()), cause)
        else -> error(format.format(*args))
    }
}
