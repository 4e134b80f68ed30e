/*
 * Builds a Swing editor for a Kafka event stream handler, with expression fields for topic,
 * partition, timestamp, key and value, a connector selector, a header table and a table of extra
 * producer properties. Each input's change events become a flow that updateProps hands, with a
 * config transform, to an UpdateConfigFromFlow job in the editor's scope. The view model's
 * connector and config flows are collected back into the widgets on mainDispatcher. initialize
 * seeds the view model from JSON, getConfig reads it back as JSON, and dispose cancels the scope
 * that every job runs in.
 */
package com.garvozo.connectors.kafka.designer.eventstream.handler

import com.garvozo.connectors.kafka.common.eventstream.KafkaHandlerConfig
import com.garvozo.connectors.kafka.designer.eventstream.KafkaStaticPropertyTable
import com.garvozo.connectors.kafka.designer.eventstream.createCell
import com.garvozo.connectors.kafka.designer.eventstream.onItemChange
import com.garvozo.eventstream.designer.api.EventStreamContext
import com.garvozo.eventstream.designer.api.handler.HandlerEditor
import com.garvozo.ignition.common.expressions.FunctionFactory
import com.garvozo.ignition.common.gson.JsonObject
import com.garvozo.ignition.designer.ext.getI18n
import com.garvozo.ignition.designer.ext.onTextChange
import com.garvozo.ignition.designer.gui.border.DividerBorder
import com.garvozo.ignition.designer.gui.expression.ExpressionTable
import com.garvozo.ignition.designer.gui.expression.ExpressionTableOperationPanel
import com.garvozo.ignition.designer.gui.expression.expressionvalue.ExpressionValueComponentOptionsBuilder
import com.garvozo.ignition.designer.gui.expression.expressionvalue.ExpressionValueTextField
import com.garvozo.ignition.designer.gui.validation.validators.ExpressionValueSyntaxValidator
import com.garvozo.ignition.designer.util.UIUtils
import javax.swing.BorderFactory
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextField
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.debounce
import net.miginfocom.swing.MigLayout
import org.apache.kafka.clients.producer.ProducerConfig

@FlowPreview
class KafkaHandlerEditor(
    dispatcher: CoroutineDispatcher,
    functionFactory: FunctionFactory,
    checker: ExpressionValueSyntaxValidator.ExpressionChecker,
    private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
) : HandlerEditor() {
    /**
     * The CoroutineScope factory adds a Job when the context lacks one, which is what lets dispose
     * cancel every coroutine launched here.
     */
    private val scope = CoroutineScope(dispatcher)
    internal val vm = KafkaHandlerEditorViewModel(scope)

    /**
     * Being editable, the combo accepts a connector name typed in by hand as well as one picked
     * from the list.
     */
    internal val connectorsCombo = JComboBox<String>().apply { isEditable = true }
    /**
     * Topic is the only field built with a required validator; the other expression fields may
     * stay empty.
     */
    internal val topicField = ExpressionValueTextField(
        ExpressionValueComponentOptionsBuilder(functionFactory, checker).addRequiredValidator().build(),
    )
    internal val partitionField = ExpressionValueTextField(
        ExpressionValueComponentOptionsBuilder(functionFactory, checker).build(),
    )
    internal val keyField = ExpressionValueTextField(
        ExpressionValueComponentOptionsBuilder(functionFactory, checker).build(),
    )
    internal val valueField = ExpressionValueTextField(
        ExpressionValueComponentOptionsBuilder(functionFactory, checker).build(),
    )
    internal val timestampField = ExpressionValueTextField(
        ExpressionValueComponentOptionsBuilder(functionFactory, checker).build(),
    )

    internal val headerTable = ExpressionTable<KafkaHandlerConfig.Header>(
        createTableConverter(),
        functionFactory,
        JTextField(),
    ).apply { border = BorderFactory.createLineBorder(DividerBorder.DEFAULT_COLOR) }

    /**
     * Suggested property keys are every Kafka producer config name, sorted alphabetically.
     */
    private val keySuggestions = ProducerConfig.configDef().configKeys().keys.sorted().toTypedArray()
    /**
     * This table shares vm.propertiesModel, so its edits reach the view model through that model
     * rather than through updateProps.
     */
    private val additionalProperties = KafkaStaticPropertyTable(keySuggestions).apply { model = vm.propertiesModel }

    init {
        // Two columns in one size group stay equal in width and both grow; with wrap 2, the six
        // createCell calls below fill three rows of two.
        layout = MigLayout("ins 0, gapx 0, gapy 8, wrap 2", "[sg a, fill, grow]16[sg a, fill, grow]", "")

        add(createCell(connectorsCombo, "kafka.EventStream.Editor.Connector"))
        add(createCell(topicField, "kafka.EventStream.Editor.Topic"))
        add(createCell(partitionField, "kafka.EventStream.Editor.Partition"))
        add(createCell(timestampField, "kafka.EventStream.Editor.Timestamp"))
        add(createCell(keyField, "kafka.EventStream.Editor.Key"))
        add(createCell(valueField, "kafka.EventStream.Editor.Value"), "")

        add(JLabel("kafka.EventStream.Editor.Headers".getI18n()), "spanx 2, wrap 4")

        val headerContainer = JPanel(MigLayout("ins 0, gapx 0, fill, wrap 2", "[grow][]", "")).apply {
            add(JScrollPane(headerTable), "growx")
            add(ExpressionTableOperationPanel(headerTable), "aligny top")
        }
        // The height constraint sets a minimum of 44 and caps the preferred and maximum height at
        // 124.
        add(headerContainer, "height 44:124:124, span 2")

        add(JLabel("kafka.EventStream.Editor.AdditionalProps.Producer".getI18n()), "spanx 2, wrap 4")
        add(additionalProperties, "growx, height 44:124:124, span 2")

        UIUtils.adjustSizeForAllComponents(this)

        // With no replay and no buffer, each emit waits for the collector that updateProps starts
        // for this flow below.
        val tableChange = MutableSharedFlow<List<KafkaHandlerConfig.Header>>()
        headerTable.model.addTableModelListener {
            // Forward every header table edit into the flow, waiting until it is emitted
            runBlocking { tableChange.emit(headerTable.items) }
        }

        // The selected combo item is passed as the first positional argument of the config's copy.
        connectorsCombo.onItemChange().updateProps { copy(it) }
        // debounce(250) applies only the latest text once 250 ms pass without another change, so
        // quickly typing "abc" yields one update with "abc".
        topicField.onTextChange(false).debounce(250).updateProps(SetTopic)
        partitionField.onTextChange(false).debounce(250).updateProps(SetPartition)
        timestampField.onTextChange(false).debounce(250).updateProps(SetTimestamp)
        keyField.onTextChange(false).debounce(250).updateProps(SetKey)
        valueField.onTextChange(false).debounce(250).updateProps(SetValue)
        // Header edits are not debounced, so each table model event produces its own update.
        tableChange.updateProps(SetHeaders)

        scope.launch {
            vm.connectors.collect(ConnectorNamesCollector(this@KafkaHandlerEditor))
        }
        scope.launch { vm.config.collect { config -> updateConfig(config) } }
    }

    private fun createTableConverter(): HeaderTableConverter {
        return HeaderTableConverter()
    }

    override fun initialize(context: EventStreamContext, json: JsonObject?) {
        vm.setConfig(KafkaHandlerConfig.fromJson(json))
    }

    /**
     * Inside this extension, this is the source flow and this@KafkaHandlerEditor is the editor.
     * Each call starts its own coroutine, which runs until the scope is cancelled.
     */
    private fun <T> Flow<T>.updateProps(
        update: KafkaHandlerConfig.(T) -> KafkaHandlerConfig,
    ) {
        scope.launch(block = UpdateConfigFromFlow(this, this@KafkaHandlerEditor, update))
    }

    internal suspend fun updateConnectors(connectorNames: List<String>) {
        withContext(mainDispatcher) {
            // The list replaces the combo's contents entirely, and an empty list leaves the combo
            // with no items.
            connectorsCombo.removeAllItems()
            for (connectorName in connectorNames) {
                connectorsCombo.addItem(connectorName)
            }
        }
    }

    internal suspend fun updateConfig(config: KafkaHandlerConfig) {
        // FillEditorFields is passed as the withContext block, so the fields are filled on
        // mainDispatcher.
        withContext(mainDispatcher, FillEditorFields(config, this))
    }

    override fun getConfig(): JsonObject {
        return vm.jsonConfig()
    }

    override fun dispose() {
        scope.cancel()
    }
}
