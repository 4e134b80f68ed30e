// Stand-in for the platform host: the module's licence state as the host hands it on. This host holds no licence: it hands on UNLICENSED.
package com.garvozo.ignition.common.licensing

enum class LicenseState { UNLICENSED }
