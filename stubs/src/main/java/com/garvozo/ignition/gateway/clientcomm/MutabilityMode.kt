// Stand-in for the platform host: the mutability a client call needs.
package com.garvozo.ignition.gateway.clientcomm

enum class MutabilityMode { READ_ONLY, READ_WRITE }
