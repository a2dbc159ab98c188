/*
 * Holds the tags, property changes and optional extra data that make up one field state, parsed
 * from JSON. The two flags are worked out once, when the object is built.
 */
package field

import app.forms.asJsonObjects
import app.json.JsonDeserializer
import org.json.JSONObject

data class FieldState(
    val tags: List<String>,
    val properties: List<FieldProperty>,
    val data: JSONObject?) {
    /**
     * Both lists must be non-empty, so tags ["a"] with no properties gives false.
     */
    val isNotEmpty = tags.isNotEmpty() && properties.isNotEmpty()

    /**
     * The flag is false when data is null or lacks the key.
     */
    val skipIfNotErrorStatus = data?.optBoolean(SKIP_IF_NOT_ERROR_STATUS) ?: false

    companion object {
        @JvmField
        val Factory = FieldStateParser()

        const val TAGS_KEY = "tags"
        const val PROPERTIES_KEY = "properties"

        private const val DATA_KEY = "data"
        private const val SKIP_IF_NOT_ERROR_STATUS = "skip_if_not_error_status"
    }

    class FieldStateParser : JsonDeserializer<FieldState> {
        override fun fromJson(rawData: JSONObject): FieldState {
            // Tags are stored as a single "|"-separated string
            val tagsArray = rawData.optString(TAGS_KEY).let { if (it.isEmpty()) emptyList() else it.split("|").toList() }
            val properties = getProperties(rawData)
            val data = rawData.optJSONObject(DATA_KEY)

            return FieldState(tagsArray, properties, data)
        }

        private fun getProperties(obj: JSONObject): List<FieldProperty> = FieldProperty.Factory.run {
            // A missing "properties" array yields an empty list.
            obj.optJSONArray(PROPERTIES_KEY)?.asJsonObjects()?.map { fromJson(it) } ?: emptyList()
        }
    }
}
