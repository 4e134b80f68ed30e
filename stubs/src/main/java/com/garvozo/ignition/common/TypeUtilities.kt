// Stand-in for the platform host's type conversions between Jython and Java values.
package com.garvozo.ignition.common

import org.python.core.Py
import org.python.core.PyObject

object TypeUtilities {
    @JvmStatic
    fun pyToJava(obj: PyObject): Any? = when (val java = obj.__tojava__(Any::class.java)) {
        Py.NoConversion -> obj
        else -> java
    }

    @JvmStatic
    fun coerceGeneric(value: Any?, clazz: Class<*>): Any? = when {
        value == null || clazz.isInstance(value) -> value
        clazz == String::class.java -> value.toString()
        else -> throw ClassCastException("Cannot coerce ${value.javaClass.name} to ${clazz.name}")
    }
}
