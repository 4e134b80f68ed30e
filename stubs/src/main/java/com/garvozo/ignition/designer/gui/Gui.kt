// Stand-in for the platform host: designer Swing pieces (operation panel, table helpers, cell renderer, divider colour, sizing).
package com.garvozo.ignition.designer.gui

import java.awt.Font
import java.util.Optional
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JTable

open class OperationPanel(buttons: List<ButtonType>) : JPanel() {
    enum class ButtonType(val text: String) { ADD("+"), REMOVE("-") }

    private val buttons = buttons.associateWith { JButton(it.text).also(::add) }

    fun getButton(type: ButtonType): Optional<JButton> = Optional.ofNullable(buttons[type])
}

object TableUtilities {
    fun installPlainFontTableHeader(table: JTable) {
        table.tableHeader.font = table.tableHeader.font.deriveFont(Font.PLAIN)
    }
}
