/*
 * Drives the handler and source editors end to end against the test gateway. Each test first waits
 * for the connector combo to fill, then calls initialize with a config and waits until every
 * control shows it. It then edits every control on the Swing thread and waits until getConfig
 * reflects all of them. Waiting is needed because filling and folding edits both happen in
 * coroutines, not in the calling thread.
 */
package com.garvozo.connectors.kafka.designer

import com.garvozo.connectors.kafka.common.eventstream.KafkaHandlerConfig
import com.garvozo.connectors.kafka.common.eventstream.KafkaProperty
import com.garvozo.connectors.kafka.common.eventstream.KafkaSourceConfig
import com.garvozo.connectors.kafka.common.eventstream.KafkaSourceConfig.AutoOffsetReset
import com.garvozo.connectors.kafka.common.eventstream.KafkaSourceConfig.CommitType
import com.garvozo.connectors.kafka.common.eventstream.KafkaSourceConfig.SubscriptionType
import com.garvozo.connectors.kafka.designer.DesignerTestSupport.awaitConfig
import com.garvozo.connectors.kafka.designer.DesignerTestSupport.context
import com.garvozo.connectors.kafka.designer.DesignerTestSupport.onEdt
import com.garvozo.connectors.kafka.designer.eventstream.handler.KafkaHandlerDesignDelegate
import com.garvozo.connectors.kafka.designer.eventstream.handler.KafkaHandlerEditor
import com.garvozo.connectors.kafka.designer.eventstream.source.KafkaSourceDesignDelegate
import com.garvozo.connectors.kafka.designer.eventstream.source.KafkaSourceEditor
import com.garvozo.eventstream.designer.api.ConfigEditor
import com.garvozo.ignition.common.expressions.ExpressionValue.Companion.expressionField
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import javax.swing.JComboBox

@Timeout(60)
class KafkaEditorsTest {
    init {
        // Starts the broker and creates the connectors before any editor fetches connector names.
        DesignerTestSupport.gateway
    }

    /**
     * awaitConfig is used only for its polling. The check ignores the config and looks at the
     * combo's items.
     */
    private fun <E : ConfigEditor> E.ready(connectors: JComboBox<String>): E = apply {
        awaitConfig { assertEquals(listOf("local", "other"), (0 until connectors.itemCount).map(connectors::getItemAt).sorted()) }
    }

    @Test
    fun `handler editor is filled by initialize and each edit shows in its config`() {
        // Cast to the concrete editor to reach its internal controls and view model.
        val editor = KafkaHandlerDesignDelegate().getEditor(context) as KafkaHandlerEditor
        editor.ready(editor.connectorsCombo)
        val config = KafkaHandlerConfig(
            "local", expressionField("'in'"), expressionField("{event.key}"), expressionField("{event.value}"),
            expressionField("0"), expressionField("{event.timestamp}"),
            listOf(KafkaHandlerConfig.Header("h", expressionField("'hv'"))), listOf(KafkaProperty("acks", "1")),
        )
        editor.initialize(context, config.toJson())
        // fill runs asynchronously on the main dispatcher, hence polling rather than asserting at
        // once.
        editor.awaitConfig {
            assertEquals(
                listOf("local", config.topic, config.partition, config.timestamp, config.key, config.value, config.headers, listOf("acks", "1")),
                with(editor) {
                    // (0..1) reads row 0's key and value columns of the property table.
                    listOf(
                        connectorsCombo.selectedItem, topicField.expressionValue, partitionField.expressionValue, timestampField.expressionValue,
                        keyField.expressionValue, valueField.expressionValue, headerTable.items, (0..1).map { vm.propertiesModel.getValueAt(0, it) },
                    )
                },
            )
        }
        onEdt {
            editor.connectorsCombo.selectedItem = "other"
            editor.topicField.text = "'out'"
            editor.partitionField.text = "1"
            editor.timestampField.text = "42"
            editor.keyField.text = "'k'"
            editor.valueField.text = "'v'"
            // Column 1 is the header value, and row 0 is the "h" header.
            editor.headerTable.model.setValueAt("'hv2'", 0, 1)
            editor.vm.propertiesModel.setValueAt("all", 0, 1)
        }
        // The constructor order is connector, topic, key, value, partition, timestamp, which
        // differs from the order of the fields in the list checked above.
        val edited = KafkaHandlerConfig(
            "other", expressionField("'out'"), expressionField("'k'"), expressionField("'v'"), expressionField("1"), expressionField("42"),
            listOf(KafkaHandlerConfig.Header("h", expressionField("'hv2'"))), listOf(KafkaProperty("acks", "all")),
        )
        // Compared as JSON, so the expressions must serialize identically.
        editor.awaitConfig { assertEquals(edited.toJson(), it) }
        onEdt { editor.topicField.text = "{event.nope}" }
        // Checked without waiting, so this relies on the tooltip being set while the text edit
        // runs on the Swing thread.
        assertEquals("Unknown event field: {event.nope}", editor.topicField.toolTipText)
        // Cancels the editor's collectors so they don't outlive the test.
        editor.dispose()
    }

    @Test
    fun `source editor is filled by initialize and each edit shows in its config`() {
        val editor = KafkaSourceDesignDelegate().getEditor(context) as KafkaSourceEditor
        editor.ready(editor.connectorsCombo)
        val config = KafkaSourceConfig(
            SubscriptionType.ConsumerGroup, "local", "in", "g", 1, 2L, 300L, 40,
            AutoOffsetReset.Earliest, CommitType.Async, listOf(KafkaProperty("client.id", "me")),
        )
        editor.initialize(context, config.toJson())
        editor.awaitConfig {
            // ConsumerGroup shows in the combo as its label "Consumer Group".
            assertEquals(
                listOf("Consumer Group", "local", "in", "g", 1, 2L, 300L, 40, AutoOffsetReset.Earliest, CommitType.Async, "me"),
                with(editor) {
                    listOf(
                        typeCombo.selectedItem, connectorsCombo.selectedItem, topicField.text, groupIdField.text, partitionSpinner.value,
                        offsetSpinner.value, pollTimeoutSpinner.value, maxPollRecordsSpinner.value, autoOffsetResetCombo.selectedItem,
                        commitTypeCombo.selectedItem, vm.propertiesModel.getValueAt(0, 1),
                    )
                },
            )
        }
        onEdt {
            with(editor) {
                // The group id is still edited and kept in Partition mode; the editor doesn't
                // clear it.
                typeCombo.selectedItem = "Partition"
                connectorsCombo.selectedItem = "other"
                topicField.text = "out"
                groupIdField.text = "g2"
                partitionSpinner.value = 3
                offsetSpinner.value = 4L
                pollTimeoutSpinner.value = 500L
                maxPollRecordsSpinner.value = 50
                autoOffsetResetCombo.selectedItem = AutoOffsetReset.None
                commitTypeCombo.selectedItem = CommitType.Never
                // Column 1 of row 0 is the value of the "client.id" property.
                vm.propertiesModel.setValueAt("you", 0, 1)
            }
        }
        val edited = KafkaSourceConfig(
            SubscriptionType.Partition, "other", "out", "g2", 3, 4L, 500L, 50,
            AutoOffsetReset.None, CommitType.Never, listOf(KafkaProperty("client.id", "you")),
        )
        // Compared after parsing back, so JSON formatting differences don't matter.
        editor.awaitConfig { assertEquals(edited, KafkaSourceConfig.fromJson(it)) }
        editor.dispose()
    }
}
