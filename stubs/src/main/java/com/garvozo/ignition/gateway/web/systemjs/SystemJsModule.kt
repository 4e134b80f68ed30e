// Stand-in for the platform host: a SystemJS module of the gateway web UI.
package com.garvozo.ignition.gateway.web.systemjs

data class SystemJsModule(val moduleId: String, val path: String)
