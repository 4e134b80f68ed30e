// Stand-in for the platform host: the expression syntax check an expression field runs.
package com.garvozo.ignition.designer.gui.validation.validators

object ExpressionValueSyntaxValidator {
    /** Gives the syntax error of [expression], or null when it is valid. */
    fun interface ExpressionChecker {
        fun check(expression: String): String?
    }
}
