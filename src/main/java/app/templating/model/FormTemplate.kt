package app.templating.model

import app.json.JsonDeserializer
import org.json.JSONArray
import org.json.JSONObject

/**
 * A templated list as the server sends it ("templated_list"): rows of data by key, template
 * fields (field JSON) by key, and the mappings that copy a row's values into a template field's
 * properties.
 */
class FormTemplate(
    val data: Map<String, List<JSONObject>?>,
    val fields: Map<String, JSONObject?>,
    val mappings: List<MappingDefinition>,
) {

    /** The rules that apply to fields built from data key dataKey with template field fieldKey. */
    class MappingDefinition(
        val dataKey: String,
        val fieldKey: String,
        val rules: List<Mapping>,
    ) {
        /**
         * Copies the row's value at dataItemKey into property fieldPropertyKey of the template
         * field (or container child) named templateFieldName.
         */
        class Mapping(
            val templateFieldName: String,
            val dataItemKey: String,
            val fieldPropertyKey: String,
        )
    }

    companion object Factory : JsonDeserializer<FormTemplate> {

        override fun fromJson(rawData: JSONObject): FormTemplate {
            val data = HashMap<String, List<JSONObject>?>()
            rawData.optJSONObject("data")?.let { rows ->
                for (key in rows.keys()) {
                    data[key] = rows.optJSONArray(key)?.let { objects(it) }
                }
            }
            val fields = HashMap<String, JSONObject?>()
            rawData.optJSONObject("fields")?.let { templates ->
                for (key in templates.keys()) {
                    fields[key] = templates.optJSONObject(key)
                }
            }
            val mappings = objects(rawData.optJSONArray("mappings")).map { definition ->
                MappingDefinition(
                    dataKey = definition.optString("dataKey", "default"),
                    fieldKey = definition.optString("fieldKey", "default"),
                    rules = objects(definition.optJSONArray("rules")).map {
                        MappingDefinition.Mapping(
                            templateFieldName = it.optString("templateFieldName"),
                            dataItemKey = it.optString("dataItemKey"),
                            fieldPropertyKey = it.optString("fieldPropertyKey"),
                        )
                    },
                )
            }
            return FormTemplate(data, fields, mappings)
        }

        private fun objects(array: JSONArray?): List<JSONObject> =
            if (array == null) emptyList() else (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }
}
