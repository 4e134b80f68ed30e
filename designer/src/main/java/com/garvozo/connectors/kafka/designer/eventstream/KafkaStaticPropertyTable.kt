/*
 * Builds a Swing panel that shows a two-column property table beside add and remove buttons. Both
 * buttons act on whichever KafkaStaticPropertyTableModel is currently assigned through model.
 * Assigning model also installs an editable combo box of keySuggestions as the key column's
 * editor, so keys can be picked from the list or typed freely.
 */
package com.garvozo.connectors.kafka.designer.eventstream

import com.garvozo.ignition.client.util.gui.Listen
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.designer.gui.OperationPanel
import com.garvozo.ignition.designer.gui.OperationPanel.ButtonType.ADD
import com.garvozo.ignition.designer.gui.OperationPanel.ButtonType.REMOVE
import com.garvozo.ignition.designer.gui.TableUtilities
import com.garvozo.ignition.designer.gui.cellrenderer.StringCellRenderer
import net.miginfocom.swing.MigLayout
import javax.swing.DefaultCellEditor
import javax.swing.JComboBox
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable

class KafkaStaticPropertyTable(private val keySuggestions: Array<String>) :
    JPanel(MigLayout("ins 0, gap 0")) {
    internal val table = JTable()

    /**
     * The getter yields null when the table holds some other model type, so both buttons then do
     * nothing.
     */
    var model
        get() = table.model as? KafkaStaticPropertyTableModel
        set(value) {
            // Swing rebuilds the table's columns when the model changes, so the key editor is
            // reinstalled after each assignment; otherwise column 0 would fall back to the default
            // text editor.
            table.model = value
            val propSuggestions = JComboBox(keySuggestions).apply {
                isEditable = true
            }
            table.columnModel.getColumn(0).cellEditor = DefaultCellEditor(propSuggestions)
        }

    init {
        TableUtilities.installPlainFontTableHeader(table)

        table.setDefaultRenderer(Any::class.java, StringCellRenderer())
        table.rowHeight = 26

        val panel = OperationPanel(listOf(ADD, REMOVE))

        panel.getButton(ADD).ifPresent {
            it.toolTipText = BundleUtil.i18n("kafka.EventStream.Editor.AdditionalProps.Table.Add.Name")
            Listen.toAction(it) {
                model?.addOption()
            }
        }
        panel.getButton(REMOVE).ifPresent {
            it.toolTipText = BundleUtil.i18n("kafka.EventStream.Editor.AdditionalProps.Table.Remove.Name")
            Listen.toAction(it) {
                model?.run {
                    // removeOption returns the row to select next, or null when nothing was
                    // removed or the table is now empty, so the selection stays in range after a
                    // delete.
                    removeOption(table.selectedRow)?.let { removedIndex ->
                        table.setRowSelectionInterval(removedIndex, removedIndex)
                    }
                }
            }
        }

        // The table takes the remaining space, and the button column stretches vertically beside
        // it.
        add(JScrollPane(table), "grow, push")
        add(panel, "grow y")
    }
}
