// Stand-in for the platform host's scripting annotation pointing a function at its doc bundle.
package com.garvozo.ignition.common.script.hints

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class JythonElement(val docBundlePrefix: String)
