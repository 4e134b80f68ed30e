// Stand-in for the platform host: a text field holding an expression value, checked on each text change.
package com.garvozo.ignition.designer.gui.expression.expressionvalue

import com.garvozo.ignition.common.expressions.ExpressionValue
import com.garvozo.ignition.common.expressions.FunctionFactory
import com.garvozo.ignition.designer.gui.validation.validators.ExpressionValueSyntaxValidator
import java.awt.Color
import javax.swing.BorderFactory
import javax.swing.JTextField
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

class ExpressionValueComponentOptionsBuilder(
    private val functionFactory: FunctionFactory,
    private val checker: ExpressionValueSyntaxValidator.ExpressionChecker,
) {
    private var required = false

    fun addRequiredValidator() = apply { required = true }

    fun build() = Options(functionFactory, checker, required)

    class Options(val functionFactory: FunctionFactory, val checker: ExpressionValueSyntaxValidator.ExpressionChecker, val required: Boolean)
}

class ExpressionValueTextField(val options: ExpressionValueComponentOptionsBuilder.Options) : JTextField() {
    private var type = ExpressionValue.Type.EXPRESSION

    var expressionValue: ExpressionValue
        get() = ExpressionValue(type, text)
        set(value) {
            type = value.type
            text = value.data()
        }

    private val validBorder = border
    private var error: String? = null

    init {
        document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = changedUpdate(e)
            override fun removeUpdate(e: DocumentEvent) = changedUpdate(e)
            override fun changedUpdate(e: DocumentEvent) = check(text)
        })
    }

    /** The error while there is one, else the field's own tooltip. */
    override fun getToolTipText(): String? = error ?: super.getToolTipText()

    /** Shows the error of [value] (blank when required, else the checker's for an expression), cleared when valid. */
    private fun check(value: String) {
        error = when {
            options.required && value.isBlank() -> "A value is required"
            type == ExpressionValue.Type.EXPRESSION -> options.checker.check(value)
            else -> null
        }
        border = if (error == null) validBorder else BorderFactory.createLineBorder(Color.RED)
    }
}
