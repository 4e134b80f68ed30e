/*
 * A Swing panel that edits one KafkaSourceConfig through a KafkaEditorViewModel. Each control's
 * change flow is collected in the editor's scope and folded into the view model's current config
 * with updateConfig. initialize goes through setConfig, whose emission is collected and written
 * back into the controls by fill on the main dispatcher. getConfig serializes whatever the current
 * config holds. dispose cancels the scope, which stops every collector started here, so the editor
 * should not be used afterwards.
 */
package com.garvozo.connectors.kafka.designer.eventstream.source

import com.garvozo.connectors.kafka.common.eventstream.KafkaSourceConfig
import com.garvozo.connectors.kafka.common.eventstream.KafkaSourceConfig.AutoOffsetReset
import com.garvozo.connectors.kafka.common.eventstream.KafkaSourceConfig.CommitType
import com.garvozo.connectors.kafka.common.eventstream.KafkaSourceConfig.SubscriptionType
import com.garvozo.connectors.kafka.designer.eventstream.KafkaEditorViewModel
import com.garvozo.connectors.kafka.designer.eventstream.KafkaStaticPropertyTable
import com.garvozo.connectors.kafka.designer.eventstream.createCell
import com.garvozo.connectors.kafka.designer.eventstream.onChange
import com.garvozo.connectors.kafka.designer.eventstream.onItemChange
import com.garvozo.eventstream.designer.api.EventStreamContext
import com.garvozo.eventstream.designer.api.source.SourceEditor
import com.garvozo.ignition.common.gson.JsonObject
import com.garvozo.ignition.designer.ext.getI18n
import com.garvozo.ignition.designer.ext.onTextChange
import com.garvozo.ignition.designer.util.UIUtils
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JSpinner
import javax.swing.JTextField
import javax.swing.SpinnerNumberModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.miginfocom.swing.MigLayout
import org.apache.kafka.clients.consumer.ConsumerConfig

/**
 * Editor of a [KafkaSourceConfig]: each field updates its own config field.
 */
class KafkaSourceEditor(
    dispatcher: CoroutineDispatcher,
    private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
) : SourceEditor() {
    /**
     * Every collector in this editor runs in this scope, on the dispatcher given by the design
     * delegate.
     */
    private val scope = CoroutineScope(dispatcher)
    internal val vm = KafkaEditorViewModel(
        scope,
        KafkaSourceConfig.fromJson(null),
        KafkaSourceConfig::properties,
        { copy(properties = it) },
        KafkaSourceConfig::toJson,
    )

    /**
     * The combo holds display labels, not enum entries. Edits map back through fromLabel, and fill
     * selects by label.
     */
    internal val typeCombo = JComboBox(SubscriptionType.entries.map { it.label }.toTypedArray())
    /**
     * Editable, so fill can show a connector name missing from the fetched list and the user can
     * type one.
     */
    internal val connectorsCombo = JComboBox<String>().apply { isEditable = true }
    internal val topicField = JTextField()
    internal val groupIdField = JTextField()
    /**
     * The Int models pair with onChange<Int> below and the Long models with onChange<Long>. Their
     * value types must match the config fields that fill writes into them.
     */
    internal val partitionSpinner = JSpinner(SpinnerNumberModel(0, 0, Int.MAX_VALUE, 1))
    internal val offsetSpinner = JSpinner(SpinnerNumberModel(0L, 0L, Long.MAX_VALUE, 1L))
    /**
     * Timeout defaults to 100 and steps by 100. Max poll records cannot go below 1.
     */
    internal val pollTimeoutSpinner = JSpinner(SpinnerNumberModel(100L, 0L, Long.MAX_VALUE, 100L))
    internal val maxPollRecordsSpinner = JSpinner(SpinnerNumberModel(500, 1, Int.MAX_VALUE, 1))
    internal val autoOffsetResetCombo = JComboBox(AutoOffsetReset.entries.toTypedArray())
    internal val commitTypeCombo = JComboBox(CommitType.entries.toTypedArray())

    /**
     * Suggested property keys are every consumer config key known to the Kafka client, sorted by
     * name.
     */
    private val keySuggestions = ConsumerConfig.configDef().configKeys().keys.sorted().toTypedArray()
    internal val additionalProperties = KafkaStaticPropertyTable(keySuggestions).apply { model = vm.propertiesModel }

    init {
        // Two equal-width growing columns ("sg a"), with wrap 2, so the cells fill row by row:
        // type next to connector, topic next to group id, and so on.
        layout = MigLayout("ins 0, gapx 0, gapy 8, wrap 2", "[sg a, fill, grow]16[sg a, fill, grow]", "")

        add(createCell(typeCombo, "kafka.EventStream.Editor.SubscriptionType"))
        add(createCell(connectorsCombo, "kafka.EventStream.Editor.Connector"))
        add(createCell(topicField, "kafka.EventStream.Editor.Topic"))
        add(createCell(groupIdField, "kafka.EventStream.Editor.GroupId"))
        add(createCell(partitionSpinner, "kafka.EventStream.Editor.Partition"))
        add(createCell(offsetSpinner, "kafka.EventStream.Editor.Offset"))
        add(createCell(pollTimeoutSpinner, "kafka.EventStream.Editor.PollTimeout"))
        add(createCell(maxPollRecordsSpinner, "kafka.EventStream.Editor.MaxPollRecords"))
        add(createCell(autoOffsetResetCombo, "kafka.EventStream.Editor.AutoOffsetReset"))
        add(createCell(commitTypeCombo, "kafka.EventStream.Editor.CommitType"))

        add(JLabel("kafka.EventStream.Editor.AdditionalProps.Consumer".getI18n()), "spanx 2, wrap 4")
        // The table spans both columns, with height at least 44 and at most 124.
        add(additionalProperties, "growx, height 44:124:124, span 2")

        UIUtils.adjustSizeForAllComponents(this)

        // Each line starts its own collector. fill writing the controls may trigger these flows
        // too; they then only copy the shown value into the current config. updateConfig does not
        // re-emit to config, so that cannot loop.
        typeCombo.onItemChange<String>().updateProps { copy(type = SubscriptionType.fromLabel(it)) }
        connectorsCombo.onItemChange<String>().updateProps { copy(connector = it) }
        topicField.onTextChange(false).updateProps { copy(topic = it) }
        groupIdField.onTextChange(false).updateProps { copy(groupId = it) }
        partitionSpinner.onChange<Int>().updateProps { copy(partition = it) }
        offsetSpinner.onChange<Long>().updateProps { copy(offset = it) }
        pollTimeoutSpinner.onChange<Long>().updateProps { copy(pollTimeoutMs = it) }
        maxPollRecordsSpinner.onChange<Int>().updateProps { copy(maxPollRecords = it) }
        autoOffsetResetCombo.onItemChange<AutoOffsetReset>().updateProps { copy(autoOffsetReset = it) }
        commitTypeCombo.onItemChange<CommitType>().updateProps { copy(commitType = it) }

        // The flow emits the connector list once. Names are appended, not replaced, on the main
        // dispatcher, since Swing controls belong on that thread.
        scope.launch {
            vm.connectors.collect { names -> withContext(mainDispatcher) { names.forEach(connectorsCombo::addItem) } }
        }
        // config replays the last setConfig value, so a config set before this collector starts is
        // still filled in.
        scope.launch { vm.config.collect { config -> withContext(mainDispatcher) { fill(config) } } }
    }

    private fun <T> Flow<T>.updateProps(update: KafkaSourceConfig.(T) -> KafkaSourceConfig) {
        // Each emitted control value is applied to the latest current config, so edits to
        // different fields don't overwrite one another.
        scope.launch { collect { field -> vm.updateConfig { update(field) } } }
    }

    private fun fill(config: KafkaSourceConfig) {
        typeCombo.selectedItem = config.type.label
        connectorsCombo.selectedItem = config.connector
        topicField.text = config.topic
        groupIdField.text = config.groupId
        partitionSpinner.value = config.partition
        offsetSpinner.value = config.offset
        pollTimeoutSpinner.value = config.pollTimeoutMs
        maxPollRecordsSpinner.value = config.maxPollRecords
        autoOffsetResetCombo.selectedItem = config.autoOffsetReset
        commitTypeCombo.selectedItem = config.commitType
    }

    /**
     * A null json gives fromJson's default config. setConfig also reloads the property table from
     * the config.
     */
    override fun initialize(context: EventStreamContext, json: JsonObject?) {
        vm.setConfig(KafkaSourceConfig.fromJson(json))
    }

    /**
     * Reflects every edit already folded in, including property table edits. An edit still in
     * flight on a collector may not be included yet.
     */
    override fun getConfig(): JsonObject = vm.jsonConfig()

    override fun dispose() {
        // Stops all collectors, including any fill not yet run on the main dispatcher.
        scope.cancel()
    }
}
