// Stand-in for the platform host: a key/expression table of items, with its add/remove panel.
package com.garvozo.ignition.designer.gui.expression

import com.garvozo.ignition.common.expressions.FunctionFactory
import com.garvozo.ignition.designer.gui.OperationPanel
import javax.swing.DefaultCellEditor
import javax.swing.JTable
import javax.swing.JTextField
import javax.swing.table.DefaultTableModel

class ExpressionTable<T>(
    private val converter: ExpressionTableConverter<T>,
    @Suppress("UNUSED_PARAMETER") functionFactory: FunctionFactory,
    editor: JTextField,
) : JTable(DefaultTableModel(arrayOf("Key", "Value"), 0)) {
    interface ExpressionTableConverter<T> {
        fun getKey(t: T?): Any
        fun getValue(t: T?): Any
        fun create(key: Any?, value: Any?): T
    }

    init {
        setDefaultEditor(Any::class.java, DefaultCellEditor(editor))
    }

    private val rows get() = model as DefaultTableModel

    var content: List<T>
        get() = items
        set(value) {
            rows.rowCount = 0
            value.forEach { rows.addRow(arrayOf(converter.getKey(it), converter.getValue(it))) }
        }

    val items: List<T> get() = (0 until rows.rowCount).map { converter.create(rows.getValueAt(it, 0), rows.getValueAt(it, 1)) }
}

class ExpressionTableOperationPanel(table: ExpressionTable<*>) : OperationPanel(ButtonType.entries) {
    init {
        val rows = table.model as DefaultTableModel
        getButton(ButtonType.ADD).get().addActionListener { rows.addRow(arrayOf("", "")) }
        getButton(ButtonType.REMOVE).get().addActionListener { table.selectedRow.takeIf { it >= 0 }?.let(rows::removeRow) }
    }
}
