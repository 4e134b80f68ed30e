// Stand-in for the platform host: extension points, their configs and decoded resources.
package com.garvozo.ignition.gateway.config

import com.garvozo.ignition.common.resourcecollection.Resource
import com.garvozo.ignition.gateway.secrets.SecretReferenceProperty
import com.garvozo.ignition.gateway.web.nav.WebUiComponent
import java.util.Optional

abstract class ExtensionPoint<S : Any>(val typeId: String, val nameKey: String, val descriptionKey: String) {
    enum class ComponentType { SETTINGS }

    val referenceProperties = linkedMapOf<String, SecretReferenceProperty<S, *>>()

    protected fun addReferenceProperty(name: String, property: SecretReferenceProperty<S, *>) {
        referenceProperties[name] = property
    }

    open fun defaultSettings(): Optional<S> = Optional.empty()

    open fun getWebUiComponent(componentType: ComponentType?): Optional<WebUiComponent> = Optional.empty<WebUiComponent>()
}

class ExtensionPointConfig<P, S>(val profile: P, val settings: S?)

class DecodedResource<C>(
    private val name: String,
    private val enabled: Boolean,
    private val description: String?,
    private val config: C,
    private val resource: Resource,
) {
    fun name() = name
    fun enabled() = enabled
    fun description() = description
    fun config() = config
    fun resource() = resource
}
