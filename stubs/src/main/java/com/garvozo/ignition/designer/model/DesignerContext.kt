// Stand-in for the platform host: the designer context, knowing which modules are installed, and the designer module hook base.
package com.garvozo.ignition.designer.model

import com.garvozo.ignition.common.licensing.LicenseState

class DesignerContext(private val modules: Set<String>) {
    fun getModule(id: String): String? = id.takeIf { it in modules }
}

abstract class AbstractDesignerModuleHook {
    open fun startup(context: DesignerContext, activationState: LicenseState) = Unit
}
