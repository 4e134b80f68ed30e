// Stand-in for the platform host: designer Kotlin extensions for i18n text and text changes.
package com.garvozo.ignition.designer.ext

import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.expressions.ExpressionValue
import com.garvozo.ignition.designer.gui.expression.expressionvalue.ExpressionValueTextField
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.JTextComponent
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.map

@get:JvmName("i18n")
val String.i18n: String get() = BundleUtil.i18n(this)

fun String.getI18n(): String = BundleUtil.i18n(this)

/** The text after each edit, and first the current text when [emitInitial]. */
fun JTextComponent.onTextChange(emitInitial: Boolean): Flow<String> = callbackFlow {
    if (emitInitial) trySendBlocking(text)
    val listener = object : DocumentListener {
        override fun insertUpdate(e: DocumentEvent) = changedUpdate(e)
        override fun removeUpdate(e: DocumentEvent) = changedUpdate(e)
        override fun changedUpdate(e: DocumentEvent) {
            trySendBlocking(text)
        }
    }
    document.addDocumentListener(listener)
    awaitClose { document.removeDocumentListener(listener) }
}

fun ExpressionValueTextField.onTextChange(emitInitial: Boolean): Flow<ExpressionValue> =
    (this as JTextComponent).onTextChange(emitInitial).map { expressionValue }
