// Stand-in for the platform host: Swing listener helpers.
package com.garvozo.ignition.client.util.gui

import javax.swing.AbstractButton

object Listen {
    fun toAction(button: AbstractButton, action: () -> Unit) = button.addActionListener { action() }
}
