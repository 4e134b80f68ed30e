// Stand-in for the platform host: connection status names.
package com.garvozo.ignition.common.datasource

enum class DatasourceStatus { CONNECTING, VALID, FAULTED, RECONNECTING, DISABLED }
