// Stand-in for the platform host: a text field holding an expression value.
package com.garvozo.ignition.designer.gui.expression.expressionvalue

import com.garvozo.ignition.common.expressions.ExpressionValue
import com.garvozo.ignition.common.expressions.FunctionFactory
import com.garvozo.ignition.designer.gui.validation.validators.ExpressionValueSyntaxValidator
import javax.swing.JTextField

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
}
