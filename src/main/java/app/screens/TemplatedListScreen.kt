package app.screens

import analytics.ScreenEvent
import analytics.UpdateSource
import app.navigation.FormController
import app.templating.buildFields
import app.ui.TdLog
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.FieldUtils
import app.json.JsonDeserializer
import app.json.JsonDeserializerRegistry
import org.json.JSONObject
import app.templating.model.FormTemplate as TemplateModel

/**
 * This is a base class intended to receive a web TemplatedListSchema JsonObject and
 * convert into a list of screen Fields.
 */
open class TemplatedListScreen : FormController() {

    companion object

    private var currentModel : TemplateModel? = null

    /**
     * The templated list key for template conversion.
     */
    private val listKey = "default"

    /**
     * The templated item key for template conversion.
     */
    private val itemKey = "default"

    /**
     * Inserts the fields derived from the "templated_list" object into the @screen fields list.
     * @param screen A screen containing the "templated_list" key.
     *
     * @return The list of inserted templated fields.
     */
    private fun insertTemplatedList(screen: Screen): List<FormField> {
        // This is computed before insertion, so by default templated fields go after the existing
        // ones. Subclasses move them by overriding getFieldCount.
        val insertPos = getFieldCount(screen)
        val tmpSchema = FieldUtils.getValue(screen, "templated_list")
        // templated_list may arrive as JSON or as a ready TemplateModel. Any other value yields no
        // fields.
        val totalFields = when (tmpSchema) {
            is JSONObject -> {
                val registry = JsonDeserializerRegistry
                // A missing deserializer is logged and treated as null instead of throwing.
                val deserializer = runCatching {
                    registry.jsonDeserializableMap[TemplateModel::class] as JsonDeserializer<TemplateModel>?
                        ?: throw IllegalStateException(
                            "No [${JsonDeserializer::class.simpleName}] found for class ${TemplateModel::class}. " +
                                "It should be added manually to ${JsonDeserializerRegistry::class.qualifiedName}.jsonDeserializableMap"
                        )
                }.onFailure { TdLog.error(registry, it.message) }.getOrNull()
                // When no model comes out, this falls back to casting the object itself, which
                // gives null unless it is also a TemplateModel.
                deserializer?.fromJsonOrNull(tmpSchema) ?: tmpSchema as? TemplateModel
            }
            is TemplateModel -> tmpSchema
            else -> null
        }.also { currentModel = it }?.let {
            // currentModel is set even when null. The built fields are inserted as one block at
            // insertPos. The keys and convert go through overridable members, so subclasses shape
            // each row.
            it.buildFields(getListKey(), getItemKey(), ::convert).also { fields ->
                screen.fields?.addAll(insertPos, fields)
            }
        }

        // Returns an empty list when there is no model.
        return totalFields ?: listOf()
    }

    /**
     * Returns the model derived from the templated list.
     */
    protected val model: TemplateModel? get() = currentModel

    /**
     * Returns the list key to be used in the web template when converting the templated list.
     */
    protected open fun getListKey(): String = listKey

    /**
     * Returns the item key to be used in the web template when converting the templated list.
     */
    protected open fun getItemKey(): String = itemKey

    /**
     * Returns the position on which the list of inserted items must start.
     *
     * @param screen The screen where existing fields are going to be counted as the base for the {@code templated_list}.
     */
    protected open fun getFieldCount(screen: Screen): Int = screen.fields.size

    /**
     * {@inheritDoc}
     *
     * @param screen The screen metadata object containing info to be displayed on the UI
     */
    override fun onScreenLoaded(screen: Screen?) {
        // Templated fields are inserted before the base class loads the screen, so it sees the
        // full field list.
        if (screen != null) insertTemplatedList(screen)
        super.onScreenLoaded(screen)
    }

    /**
     * Decides how each row of the templated list schema is to be converted to a FormField
     *
     * @param dataModel A {@link JSONObject} representing the data retrieved from the API. This
     * data can be used to denote custom decisions about each row template displayed on the
     * client's device.
     * @param itemField A {@link JSONObject} object that currently holds a specific FormField item
     * from the templated list.
     * @param index The current iteration index
     * @param position The current position
     */
    protected open fun convert(dataModel: JSONObject, itemField: JSONObject, index: Int, position: Int) {}

    /**
     * The values of the row the user chose (field name to value), kept on the screen until a
     * request sends them.
     */
    protected var localData: HashMap<String, Any?> = HashMap()

    /**
     * Hooks for a map view on the screen, which has to be told when to start, resume, pause and
     * stop. Entering the screen starts and resumes it, a pause (the screen covered or the app in
     * the background) pauses it, the app coming back resumes it, and leaving the screen stops it.
     */
    protected open fun onStartMap() {}

    protected open fun onResumeMap() {}

    protected open fun onPauseMap() {}

    protected open fun onStopMap() {}

    override fun onScreenEntered(event: ScreenEvent, data: HashMap<UpdateSource, Any>?) {
        super.onScreenEntered(event, data)
        onStartMap()
        onResumeMap()
    }

    override fun onPauseScreen() {
        super.onPauseScreen()
        onPauseMap()
    }

    override fun onResumeScreen() {
        super.onResumeScreen()
        onResumeMap()
    }

    override fun onScreenExited() {
        super.onScreenExited()
        onPauseMap()
        onStopMap()
    }
}
