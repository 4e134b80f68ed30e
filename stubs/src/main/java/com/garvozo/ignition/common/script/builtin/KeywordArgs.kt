// Stand-in for the platform host's scripting annotation naming a function's Jython arguments and their types.
package com.garvozo.ignition.common.script.builtin

import kotlin.reflect.KClass

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class KeywordArgs(val names: Array<String>, val types: Array<KClass<*>>)
