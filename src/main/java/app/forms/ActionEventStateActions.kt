package app.forms

import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.utils.FieldUtils
import field.FieldActionEventState
import java.util.WeakHashMap
import org.json.JSONArray

/**
 * The event handlers a field carries in its data: "actionEventStates" (which field states to apply
 * on which event) and "actionEventStatesTags" (tags, separated by "|", that the field's view gets).
 */
object ActionEventStateActions {
    private const val STATES_KEY = "actionEventStates"
    private const val TAGS_KEY = "actionEventStatesTags"

    /** The value each field had before its first update, so reset can restore it. */
    private val originals = WeakHashMap<FormField, Any?>()

    /** The field's event handlers, or null when it has none. */
    @JvmStatic
    fun getEventActions(field: FormField): List<FieldActionEventState>? =
        parseActionEventStates(FieldUtils.getValue(field, STATES_KEY) as? JSONArray)

    @JvmStatic
    fun hasEventHandlers(field: FormField): Boolean = !getEventActions(field).isNullOrEmpty()

    /** The field's tags, or null when it has none. */
    @JvmStatic
    fun getTags(field: FormField): List<String>? =
        parseTags(FieldUtils.getValue(field, TAGS_KEY) as? String)

    /** Replaces the field's event handlers; null removes them until reset. */
    @JvmStatic
    fun update(field: FormField, states: JSONArray?) {
        if (!originals.containsKey(field)) originals[field] = field.data[STATES_KEY]
        field.data[STATES_KEY] = states
    }

    /** Gives the field back the event handlers it had before its first update. */
    @JvmStatic
    fun reset(field: FormField) {
        if (!originals.containsKey(field)) return
        field.data[STATES_KEY] = originals.remove(field)
    }
}

/** The "|"-separated tags in text; null when text is null or blank. */
fun parseTags(text: String?): List<String>? =
    text?.takeIf { it.isNotBlank() }?.split("|")

/** Each object of states read as a FieldActionEventState; null when states is null. */
fun parseActionEventStates(states: JSONArray?): List<FieldActionEventState>? {
    states ?: return null
    return (0 until states.length()).mapNotNull { i ->
        states.optJSONObject(i)?.let { FieldActionEventState.Factory.fromJson(it) }
    }
}
