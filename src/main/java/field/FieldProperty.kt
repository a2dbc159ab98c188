/*
 * Describes one change to apply to a field: a type from a fixed set, an optional string value and
 * an optional JSON data object. The parser maps the raw type text to an enum constant through an
 * EnumParser. A name the parser cannot match becomes UNKNOWN instead of failing. A missing "type"
 * key still throws.
 */
package field

import app.ui.TextSource
import core.enums.EnumParser
import app.json.JsonDeserializer
import org.json.JSONObject

data class FieldProperty(
    val type: FieldPropertyType,
    val value: String?,
    val data: JSONObject?
) {
    /**
     * Each constant exposes its JSON name through TextSource's string.
     */
    enum class FieldPropertyType(override val string: String) : TextSource {
        IS_ENABLED("isEnabled"),
        IS_ERROR_STATUS("isErrorStatus"),
        IS_SELECTED("isSelected"),
        VISIBILITY("visibility"),
        TEXT("text"),
        TEXT_COLOR("textColor"),
        TINT_COLOR("tintColor"),
        IMAGE("image"),
        UPDATE_CAROUSEL_PAGES("updateCarouselPages"),
        UPDATE_ACTION_EVENT_STATES("updateActionEventStates"),
        RESET_ACTION_EVENT_STATES("resetActionEventStates"),
        ACCESSIBILITY_VISIBILITY("accessibilityVisibility"),
        UPDATE_ACTION("updateAction"),
        FOCUS_ACCESSIBILITY("focusAccessibility"),
        UPDATE_LAYOUT("updateLayout"),
        RESET_LAYOUT("resetLayout"),
        CLEAR_INPUT("clearInput"),
        /**
         * This constant is the fallback the parser assigns when fromStringOrNull returns null.
         */
        UNKNOWN("");

        class FieldPropertyTypeParser : EnumParser<FieldPropertyType>(FieldPropertyType::class)

        companion object {
            @JvmField
            val Factory = FieldPropertyTypeParser()
        }
    }

    companion object {
        @JvmField
        val Factory = FieldPropertyParser()

        const val TYPE_KEY = "type"
        const val DATA_KEY = "data"

        private const val VALUE_KEY = "value"
    }

    class FieldPropertyParser : JsonDeserializer<FieldProperty> {
        override fun fromJson(rawData: JSONObject): FieldProperty {
            // getString throws JSONException if "type" is absent.
            val rawType = rawData.getString(TYPE_KEY)
            val type = FieldPropertyType.Factory.fromStringOrNull(rawType) ?: FieldPropertyType.UNKNOWN
            // As with action events, a value that is not a string, such as a number, is dropped to
            // null.
            val value = rawData.opt(VALUE_KEY) as? String
            // optJSONObject returns null when "data" is missing or is not an object.
            val data = rawData.optJSONObject(DATA_KEY)

            return FieldProperty(type, value, data)
        }
    }
}
