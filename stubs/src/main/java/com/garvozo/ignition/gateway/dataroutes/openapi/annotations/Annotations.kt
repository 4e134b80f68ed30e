// Stand-in for the platform host: settings annotations read by its web API.
package com.garvozo.ignition.gateway.dataroutes.openapi.annotations

import kotlin.reflect.KClass

@Retention(AnnotationRetention.RUNTIME)
annotation class DescriptionKey(val value: String)

@Retention(AnnotationRetention.RUNTIME)
annotation class ListType(val value: KClass<*>)

@Retention(AnnotationRetention.RUNTIME)
annotation class NonSecret

@Retention(AnnotationRetention.RUNTIME)
annotation class Required
