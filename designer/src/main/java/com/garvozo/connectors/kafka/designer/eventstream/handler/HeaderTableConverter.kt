/*
 * Converts Kafka header entries to and from the key and value cells of an expression table.
 */
package com.garvozo.connectors.kafka.designer.eventstream.handler

import com.garvozo.connectors.kafka.common.eventstream.KafkaHandlerConfig
import com.garvozo.ignition.common.expressions.ExpressionValue
import com.garvozo.ignition.designer.gui.expression.ExpressionTable

class HeaderTableConverter internal constructor() :
    ExpressionTable.ExpressionTableConverter<KafkaHandlerConfig.Header> {
    override fun getKey(t: KafkaHandlerConfig.Header?): Any = t?.key ?: ""

    /**
     * A null header or null value yields an empty cell; otherwise the expression's data is shown.
     */
    override fun getValue(t: KafkaHandlerConfig.Header?): Any = t?.value?.data() ?: ""

    /**
     * Cells that are not strings become empty strings, and the value text is wrapped as an
     * expression field.
     */
    override fun create(key: Any?, value: Any?): KafkaHandlerConfig.Header =
        KafkaHandlerConfig.Header(key as? String ?: "", ExpressionValue.expressionField(value as? String ?: ""))
}
