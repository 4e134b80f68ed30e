// Stand-in for the platform host: sizing helpers.
package com.garvozo.ignition.designer.util

import java.awt.Container

object UIUtils {
    fun adjustSizeForAllComponents(container: Container) = container.revalidate()
}
