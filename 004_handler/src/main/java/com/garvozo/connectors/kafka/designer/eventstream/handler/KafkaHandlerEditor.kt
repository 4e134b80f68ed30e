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
import com.garvozo.ignition.designer.gui.expression.expressionvalue.ExpressionValueTextField
import com.garvozo.ignition.designer.util.UIUtils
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
import kotlinx.coroutines.flow.debounce
import net.miginfocom.swing.MigLayout
import org.apache.kafka.clients.producer.ProducerConfig
import javax.swing.BorderFactory
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextField

@OptIn(FlowPreview::class)
class KafkaHandlerEditor
internal constructor(dispatcher: CoroutineDispatcher, functionFactory: FunctionFactory, private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main,) : HandlerEditor() {
    private val scope = CoroutineScope(dispatcher)

    internal val vm = KafkaHandlerEditorViewModel(scope)

    internal val connectorsCombo =
        JComboBox<String>().apply {
            isEditable = true
        }

    internal val topicField = ExpressionValueTextField(functionFactory)
    internal val partitionField = ExpressionValueTextField(functionFactory, emptyList())
    internal val keyField = ExpressionValueTextField(functionFactory, emptyList())
    internal val valueField = ExpressionValueTextField(functionFactory, emptyList())
    internal val timestampField = ExpressionValueTextField(functionFactory, emptyList())
    internal val headerTable: ExpressionTable<KafkaHandlerConfig.Header> =
        ExpressionTable<KafkaHandlerConfig.Header>(
            this.createTableConverter(),
            functionFactory,
            JTextField(),
        ).apply {
            border = BorderFactory.createLineBorder(DividerBorder.DEFAULT_COLOR)
        }

    private val keySuggestions = ProducerConfig.configDef().configKeys().keys.sorted().toTypedArray()

    private val additionalProperties =
        KafkaStaticPropertyTable(keySuggestions).apply {
            this.setModel(vm.propertiesModel)
        }

    private fun createTableConverter(): KafkaHandlerEditorCreateTableConverterClosure {
        return KafkaHandlerEditorCreateTableConverterClosure()
    }

    init {
        layout =
            MigLayout(
                "ins 0, gapx 0, gapy 8, wrap 2",
                "[sg a, fill, grow]16[sg a, fill, grow]",
                "",
            )

        add(createCell(connectorsCombo, "kafka.EventStream.Editor.Connector"))
        add(createCell(topicField, "kafka.EventStream.Editor.Topic"))
        add(createCell(partitionField, "kafka.EventStream.Editor.Partition"))
        add(createCell(timestampField, "kafka.EventStream.Editor.Timestamp"))
        add(createCell(keyField, "kafka.EventStream.Editor.Key"))
        add(createCell(valueField, "kafka.EventStream.Editor.Value"), "")
        add(JLabel(getI18n("kafka.EventStream.Editor.Headers")), "spanx 2, wrap 4")
        add(
            JPanel(MigLayout("ins 0, gapx 0, fill, wrap 2", "[grow][]", "")).apply {
                add(JScrollPane(headerTable), "growx")
                add(ExpressionTableOperationPanel(headerTable), "aligny top")
            },
            "height 44:124:124, span 2",
        )

        add(JLabel(getI18n("kafka.EventStream.Editor.AdditionalProps.Producer")), "spanx 2, wrap 4")
        add(additionalProperties, "growx, height 44:124:124, span 2")

        UIUtils.adjustSizeForAllComponents(this)

        val tableChange = MutableSharedFlow<Unit>()
        headerTable.model.addTableModelListener {
            runBlocking(block = KafkaHandlerEditorClosure1x1(tableChange, this@KafkaHandlerEditor))
        }

        updateProps(connectorsCombo.onItemChange(), KafkaHandlerEditorClosure2)
        updateProps(topicField.onTextChange(false).debounce(250), KafkaHandlerEditorClosure3)
        updateProps(partitionField.onTextChange(false).debounce(250), KafkaHandlerEditorClosure4)
        updateProps(timestampField.onTextChange(false).debounce(250), KafkaHandlerEditorClosure5)
        updateProps(keyField.onTextChange(false).debounce(250), KafkaHandlerEditorClosure6)
        updateProps(valueField.onTextChange(false).debounce(250), KafkaHandlerEditorClosure7)
        updateProps(tableChange, KafkaHandlerEditorClosure8)

        // Connectors collector
        scope.launch { vm.connectors.collect(KafkaHandlerEditorInvokeSuspendInlinedCollectClosure9x1(this@KafkaHandlerEditor)) }

        // Config collector
        scope.launch { vm.config.collect(KafkaHandlerEditorInvokeSuspendInlinedCollectClosure10x1(this@KafkaHandlerEditor)) }
    }

    override fun initialize(
        context: EventStreamContext,
        json: JsonObject?,
    ) {
        vm.setConfig(KafkaHandlerConfig.Companion.fromJson(json))
    }

    private fun <T> updateProps(flow: Flow<T>, update: (KafkaHandlerConfig, T) -> KafkaHandlerConfig) {
        scope.launch(block = KafkaHandlerEditorUpdatePropsClosure(flow, this, update))
    }

    internal suspend fun updateConnectors(connectorNames: List<String>) {
        withContext(mainDispatcher) {
            connectorsCombo.removeAllItems()
            connectorNames.forEach {
                connectorsCombo.addItem(it)
            }
        }
    }

    internal suspend fun updateConfig(config: KafkaHandlerConfig) {
        withContext(mainDispatcher, KafkaHandlerEditorUpdateConfigClosure2(config, this))
    }

    override fun getConfig(): JsonObject = vm.jsonConfig()

    fun dispose() {
        scope.cancel()
    }
}
