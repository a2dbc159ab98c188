/*
 * Models an event a field can fire as a type string with an optional string value, and parses it
 * from JSON. The parser falls back to the "unknown" type when the type key is missing, and keeps
 * the value only when it is a JSON string.
 */
package field

import app.json.JsonDeserializer
import org.json.JSONObject

data class FieldActionEvent(
    val type: String,
    val value: String? = null
) {
    companion object {
        @JvmField
        val Factory = FieldActionEventParser()

        const val UNKNOWN = "unknown"
        const val ON_CLICK = "onClick"
        const val ON_API_CALL = "apiCall"
        const val ON_ITEM_SELECT = "onItemSelect"
        const val ON_MARKED_SELECTED = "onMarkerSelect"
        const val ON_CAROUSEL_PAGE_SWITCHED = "carouselPageSwitched"

        @JvmField
        val ON_CLICK_EVENT = FieldActionEvent(ON_CLICK)

        /**
         * Data class equality means a parsed event with the same type and value compares equal to
         * these shared instances.
         */
        @JvmField
        val ON_API_CALL_SUCCESS_EVENT = FieldActionEvent(ON_API_CALL, "success")
        @JvmField
        val ON_API_CALL_FAILURE_EVENT = FieldActionEvent(ON_API_CALL, "failure")

        private const val TYPE_KEY: String = "type"
        private const val VALUE_KEY: String = "value"
    }

    class FieldActionEventParser : JsonDeserializer<FieldActionEvent> {
        /**
         * With the "as? String" cast, a value that is not a string becomes null instead of text:
         * {"type":"apiCall","value":true} yields value null.
         */
        override fun fromJson(rawData: JSONObject): FieldActionEvent {
            return FieldActionEvent(
                rawData.optString(TYPE_KEY, UNKNOWN),
                rawData.opt(VALUE_KEY) as? String
            )
        }
    }
}
