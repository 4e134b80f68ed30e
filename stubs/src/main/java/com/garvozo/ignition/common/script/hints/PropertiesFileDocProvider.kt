// Stand-in for the platform host: documents script functions from their .properties doc bundles.
package com.garvozo.ignition.common.script.hints

class PropertiesFileDocProvider
