// Stand-in for the platform host: the colour of divider borders.
package com.garvozo.ignition.designer.gui.border

import java.awt.Color

object DividerBorder {
    val DEFAULT_COLOR: Color = Color.LIGHT_GRAY
}
