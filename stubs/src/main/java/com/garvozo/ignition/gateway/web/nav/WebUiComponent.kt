// Stand-in for the platform host: web UI components that an extension point offers.
package com.garvozo.ignition.gateway.web.nav

import com.garvozo.ignition.gateway.web.systemjs.SystemJsModule

interface WebUiComponent

data class ReactComponentInfo(val componentName: String, val module: SystemJsModule) : WebUiComponent
