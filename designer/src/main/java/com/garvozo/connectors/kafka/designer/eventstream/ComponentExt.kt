/*
 * Swing helpers that build a labelled cell and turn combo box, spinner and check box events into
 * flows. Each flow adds its listener when collection starts and removes it once the collector is
 * cancelled.
 */
package com.garvozo.connectors.kafka.designer.eventstream

import com.garvozo.ignition.designer.ext.i18n
import java.awt.event.ActionListener
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSpinner
import javax.swing.event.ChangeListener
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import net.miginfocom.swing.MigLayout

// Wraps the component in a labelled panel; the key's ".Tooltip" entry becomes its tooltip.
fun JPanel.createCell(component: JComponent, key: String): JPanel {
    // No insets, and one growing column that wraps after each component, so the label stacks above
    // the component with a 4-pixel gap.
    val cell = JPanel(
        MigLayout(
            "ins 0, wrap 1",
            "[grow]",
            "[]4[]",
        ),
    )
    cell.add(JLabel(key.i18n))
    component.toolTipText = "$key.Tooltip".i18n
    cell.add(component, "growx")
    return cell
}

/**
 * Emits the selected item on every action event, cast to T without a check; with no selection that
 * item is null.
 */
@Suppress("UNCHECKED_CAST")
fun <T> JComboBox<T>.onItemChange(): Flow<T> = callbackFlow {
    val listener = ActionListener {
        trySendBlocking(this@onItemChange.selectedItem as T)
    }
    addActionListener(listener)
    awaitClose { removeActionListener(listener) }
}

/**
 * The value cast is unchecked, so T must match the spinner model's value type or collectors fail
 * later.
 */
@Suppress("UNCHECKED_CAST")
fun <T> JSpinner.onChange(): Flow<T> = callbackFlow {
    val listener = ChangeListener {
        trySendBlocking(this@onChange.value as T)
    }
    addChangeListener(listener)
    awaitClose { removeChangeListener(listener) }
}

/**
 * Only action events emit, so setSelected calls made in code send nothing.
 */
fun JCheckBox.onSelectionChange(): Flow<Boolean> = callbackFlow {
    val listener = ActionListener {
        trySendBlocking(isSelected)
    }
    addActionListener(listener)
    awaitClose { removeActionListener(listener) }
}
