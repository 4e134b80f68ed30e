// Stand-in for the platform host: a real Jython interpreter in which each script module is bound at its dotted path.
package com.garvozo.ignition.common.script

import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider
import org.python.core.Py
import org.python.core.PyModule
import org.python.core.PyObject
import org.python.util.PythonInterpreter

class ScriptManager {
    val interpreter: PythonInterpreter by lazy {
        System.setProperty("python.import.site", "false")
        System.setProperty("python.cachedir.skip", "true")
        PythonInterpreter()
    }

    /**
     * docProvider is ignored here, so script hints get no docs, unlike the platform, which uses it
     * for them.
     */
    @Suppress("UNUSED_PARAMETER")
    fun addScriptModule(path: String, module: Any, docProvider: PropertiesFileDocProvider) {
        val names = path.split('.')
        val parent = names.dropLast(1).fold(null as PyObject?) { outer, name ->
            val existing = if (outer == null) interpreter.get(name) else outer.__findattr__(name)
            existing ?: PyModule(name).also { if (outer == null) interpreter.set(name, it) else outer.__setattr__(name, it) }
        }
        if (parent == null) interpreter.set(names.last(), module) else parent.__setattr__(names.last(), Py.java2py(module))
    }

    fun runScript(script: String) = interpreter.exec(script)
}
