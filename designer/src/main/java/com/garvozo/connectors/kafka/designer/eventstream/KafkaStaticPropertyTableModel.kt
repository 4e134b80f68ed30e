/*
 * Holds an editable list of Kafka key/value pairs for a JTable and publishes a snapshot of that
 * list on a replaying flow after every change. initialize loads a starting list, addOption appends
 * an empty pair, removeOption deletes a row, and setValueAt swaps a pair for an edited copy. Each
 * of these calls emitChange, so collectors of properties see the current list. Loading, adding and
 * removing also fire the matching table events so the view redraws.
 */
package com.garvozo.connectors.kafka.designer.eventstream

import com.garvozo.connectors.kafka.common.eventstream.KafkaProperty
import com.garvozo.ignition.designer.ext.getI18n
import javax.swing.table.AbstractTableModel
import kotlin.math.min
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking

class KafkaStaticPropertyTableModel : AbstractTableModel() {
    private var internalProperties: MutableList<KafkaProperty> = mutableListOf()

    /**
     * A replay of one lets a collector that starts later still receive the latest list at once.
     */
    private val _properties: MutableSharedFlow<List<KafkaProperty>> = MutableSharedFlow(1)
    val properties: Flow<List<KafkaProperty>> = _properties

    fun initialize(properties: List<KafkaProperty>) {
        internalProperties = properties.toMutableList()
        emitChange()
        fireTableDataChanged()
    }

    fun addOption() {
        val option = KafkaProperty("", "")
        // The old size is the index the new row will occupy, and it is passed to the insert event.
        val size = internalProperties.size
        internalProperties.add(option)
        emitChange()
        fireTableRowsInserted(size, size)
    }

    fun removeOption(index: Int): Int? {
        // JTable reports -1 when no row is selected; that index and any out-of-range index leave
        // the list unchanged and return null.
        return if (internalProperties.size > index && index != -1) {
            internalProperties.removeAt(index)
            emitChange()
            fireTableRowsDeleted(index, index)
            // Example: with three rows, removing index 2 leaves size 2, so min(1, 2) = 1 selects
            // the new last row; removing index 0 returns 0, the row that moved up.
            if (internalProperties.isEmpty()) null else min(internalProperties.size - 1, index)
        } else {
            null
        }
    }

    /**
     * Blocks the calling thread until emit returns; the toList copy keeps later changes to the
     * mutable list out of a value that was already emitted.
     */
    private fun emitChange() = runBlocking {
        _properties.emit(internalProperties.toList())
    }

    override fun isCellEditable(rowIndex: Int, columnIndex: Int): Boolean {
        return true
    }

    override fun getRowCount(): Int {
        return internalProperties.size
    }

    override fun getColumnCount(): Int {
        return 2
    }

    override fun getColumnClass(columnIndex: Int): Class<*> {
        return String::class.java
    }

    override fun getColumnName(column: Int): String {
        return when (column) {
            0 -> "kafka.EventStream.Editor.AdditionalProps.Table.Key".getI18n()
            else -> "kafka.EventStream.Editor.AdditionalProps.Table.Value".getI18n()
        }
    }

    override fun getValueAt(rowIndex: Int, columnIndex: Int): Any {
        return internalProperties[rowIndex].let { (key, value) ->
            when (columnIndex) {
                0 -> key
                else -> value
            }
        }
    }

    /**
     * Values that are not Strings are ignored; column 0 replaces the key and any other column
     * replaces the value.
     */
    override fun setValueAt(aValue: Any?, rowIndex: Int, columnIndex: Int) {
        (aValue as? String)?.let { value ->
            internalProperties[rowIndex] = internalProperties[rowIndex].let { option ->
                when (columnIndex) {
                    0 -> option.copy(key = value)
                    else -> option.copy(value = value)
                }
            }
            emitChange()
        }
    }
}
