/*
 * Expands a form template into concrete form fields, one per entry of a named data list. Each
 * build deep-copies the template field JSON and writes data-model values into named sub-fields by
 * mapping rules. It then suffixes the root name with the row index and rewrites tag lists in
 * action event states so "$scope:name" tags point at indexed names. Finally it records template
 * metadata under "data" and hands the JSON to an optional callback before converting it to a
 * FormField. buildField and buildFields select data, field and mappings the same way and share
 * buildIndexedField.
 */
package app.templating

import app.forms.deepCopy
import app.forms.parseTags
import app.forms.putIfAbsent
import app.forms.toFormField
import app.templating.model.FormTemplate
import app.templating.model.TagScope
import app.ui.TdLog.error as logError
import app.ui.TdLog.warn as logWarning
import com.gardafen.members.sdk.data.FormField
import field.FieldProperty
import org.json.JSONObject

/**
 * Builds only the row at index but passes the full list size, so tag expansion still refers to
 * every row. A missing data list, template field or row gives an empty FormField(); for example,
 * index 3 on a three-entry list.
 */
fun FormTemplate.buildField(
    index: Int,
    fieldKey: String = "default",
    dataKey: String = "default",
    onConversion: ((dataModel: JSONObject, field: JSONObject, index: Int, size: Int) -> Unit)? = null,
): FormField {
    val dataSource = data[dataKey] as List<JSONObject>? ?: return FormField()

    val field = fields[fieldKey] as JSONObject? ?: return FormField()

    // Only definitions matching both keys contribute, and their rules are flattened in order, so a
    // later rule for the same property overwrites an earlier one.
    val mappings = mappings.filter {
        it.dataKey == dataKey && it.fieldKey == fieldKey
    }.flatMap {
        it.rules
    }

    val dataModelKey = dataSource.getOrNull(index) ?: return FormField()

    return buildIndexedField(
        index = index,
        size = dataSource.size,
        dataModelKey = dataModelKey,
        field = field,
        fieldType = fieldKey,
        mappings = mappings,
        onConversion = onConversion,
    )
}

/**
 * Produces one FormField per data entry in list order, each named with its list position; an
 * unknown key gives an empty list.
 */
fun FormTemplate.buildFields(
    dataKey: String,
    fieldKey: String,
    onConversion: ((dataModel: JSONObject, field: JSONObject, index: Int, size: Int) -> Unit)?,
): List<FormField> {
    val dataSource = data[dataKey] as List<JSONObject>? ?: return emptyList()

    val field = fields[fieldKey] as JSONObject? ?: return emptyList()

    val mappings = mappings.filter {
        it.dataKey == dataKey && it.fieldKey == fieldKey
    }.flatMap {
        it.rules
    }

    return dataSource.mapIndexed { index, next ->
        buildIndexedField(
            index = index,
            size = dataSource.size,
            dataModelKey = next,
            field = field,
            fieldType = fieldKey,
            mappings = mappings,
            onConversion = onConversion,
        )
    }
}

/**
 * Works on a deep copy so the shared template JSON is never changed between rows.
 */
private fun buildIndexedField(
    index: Int,
    size: Int,
    dataModelKey: JSONObject,
    field: JSONObject,
    fieldType: String,
    mappings: List<FormTemplate.MappingDefinition.Mapping>,
    onConversion: ((dataModel: JSONObject, field: JSONObject, index: Int, size: Int) -> Unit)?,
): FormField {
    val result = field.deepCopy()
    // Mappings run first, while the root still has its template name for findField to match.
    result.applyMappings(dataModelKey, mappings)
    // A template named "email" at index 2 becomes "email_2"; a template without a name becomes
    // "_2", since optString yields an empty string.
    result.put(
        "name",
        "${result.optString("name")}_$index",
    )
    expandDataTags(result, index, size)
    setTemplateMetadata(result, fieldType, dataModelKey)
    // The callback sees the fully prepared JSON and may still change it before toFormField reads
    // it.
    onConversion?.invoke(dataModelKey, result, index, size)
    return result.toFormField()
}

/**
 * Returns early when "data" is absent, null or not an object (the latter is logged), so in that
 * case the container's children are not visited either.
 */
private fun expandDataTags(
    field: JSONObject,
    index: Int,
    size: Int,
) {
    val fieldData = field
        .takeIf { it.has("data") && !it.isNull("data") }
        ?.let {
            try {
                it.getJSONObject("data")
            } catch (e: Exception) {
                logError(it, e.message)
                null
            }
        }
        ?: return
    fieldData.applyActionEventStates(index, size)
    expandActionEventStatesTags(fieldData, index, size)
    // Only containers recurse, and every child gets the outer row's index and size, so child tags
    // are indexed by the template row, not by child position.
    when (field.optString("type")) {
        "container" -> {
            val fieldLayouts =
                field.optJSONArray("fieldLayouts")
                    ?: return

            for (layoutIndex in 0 until fieldLayouts.length()) {
                val fieldLayout = fieldLayouts.getJSONObject(layoutIndex) ?: continue

                val containerFields =
                    fieldLayout.optJSONArray("containerFields")
                        ?: continue

                for (row in 0 until containerFields.length()) {
                    val containerField = containerFields.getJSONObject(row) ?: continue
                    expandDataTags(containerField, index, size)
                }
            }
        }
    }
}

/**
 * Rewrites the "actionEventStatesTags" entry of the field's data with the same index and size as
 * the states.
 */
private fun expandActionEventStatesTags(data: JSONObject, index: Int, size: Int) {
    data.replaceTags("actionEventStatesTags", index, size)
}

/**
 * Creates "data" when missing, so every built field carries its template field key and its data
 * row.
 */
private fun setTemplateMetadata(
    field: JSONObject,
    fieldType: String,
    dataModelKey: JSONObject,
) {
    field.putIfAbsent("data", JSONObject())
    field.getJSONObject("data").apply {
        put("templated_field_type", fieldType)
        put("templated_field_data_model_key", dataModelKey)
    }
}

/**
 * Mapping rules whose named field cannot be found are skipped silently.
 */
fun JSONObject.applyMappings(
    dataModel: JSONObject,
    mappingRules: List<FormTemplate.MappingDefinition.Mapping>,
) {
    // Searches depth-first through fieldLayouts and containerFields in order and returns the first
    // match; an empty name never matches.
    fun findField(root: JSONObject, fieldName: String): JSONObject? {
        if (fieldName.isEmpty()) return null

        if (fieldName == root.optString("name")) return root

        if (root.optString("type") == "container") {
            val layouts = root.optJSONArray("fieldLayouts")
                ?: return null
            for (layoutIndex in 0 until layouts.length()) {
                val layout = layouts.getJSONObject(layoutIndex) ?: continue
                val fields =
                    layout.optJSONArray("containerFields")
                        ?: continue
                for (fieldIndex in 0 until fields.length()) {
                    val found = fields.getJSONObject(fieldIndex)?.let { findField(it, fieldName) }
                    if (found != null) return found
                }
            }
        }

        return null
    }

    mappingRules.forEach { mapping ->
        val found = findField(this, mapping.templateFieldName)
        // A missing key gives null, and putOpt ignores a null value, so the property keeps its
        // template value after the warning.
        val value = dataModel.opt(mapping.dataItemKey)
        if (value == null) {
            logWarning(
                this,
                "Data model does not contain the [${mapping.dataItemKey}] key. Available keys = [${dataModel.keys().asSequence().joinToString()}]",
            )
        }
        // applying into json object occurs by reference
        found?.putOpt(mapping.fieldPropertyKey, value)
    }
}

/**
 * Walks actionEventStates[].states[], rewrites each state's "tags", and recurses into the data
 * object of every UPDATE_ACTION_EVENT_STATES property, which may hold its own actionEventStates.
 * Entries of the wrong JSON type are logged and skipped.
 */
fun JSONObject.applyActionEventStates(
    index: Int,
    size: Int,
) {
    val actionEventStates = this
        .takeIf { it.has("actionEventStates") && !it.isNull("actionEventStates") }
        ?.let {
            try {
                it.getJSONArray(
                    "actionEventStates",
                )
            } catch (e: Exception) {
                logError(it, e.message)
                null
            }
        }
        ?: return

    for (actionEventStateIndex in 0 until actionEventStates.length()) {
        val actionEventState = actionEventStates.getJSONObject(actionEventStateIndex)

        val eventStates =
            actionEventState
                ?.takeIf {
                    it.has("states") && !it.isNull(
                        "states",
                    )
                }
                ?.let {
                    try {
                        it.getJSONArray("states")
                    } catch (e: Exception) {
                        logError(it, e.message)
                        null
                    }
                }
                ?: continue

        for (stateIndex in 0 until eventStates.length()) {
            val state = eventStates.getJSONObject(stateIndex)

            // Tags are rewritten even for states without properties, because the properties check
            // below only ends this state's processing.
            state?.replaceTags("tags", index, size)

            val properties = state
                ?.takeIf {
                    it.has("properties") && !it.isNull(
                        "properties",
                    )
                }
                ?.let {
                    try {
                        it.getJSONArray("properties")
                    } catch (e: Exception) {
                        logError(it, e.message)
                        null
                    }
                }
                ?: continue

            for (propertiesIndex in 0 until properties.length()) {
                val property = properties.getJSONObject(propertiesIndex)

                val propertyType =
                    property
                        ?.takeIf {
                            it.has("type") && !it.isNull(
                                "type",
                            )
                        }
                        ?.let {
                            try {
                                it.getString("type")
                            } catch (e: Exception) {
                                logError(it, e.message)
                                null
                            }
                        }

                // Properties of any other type, or with no readable type, are left untouched.
                when (propertyType) {
                    FieldProperty.FieldPropertyType.UPDATE_ACTION_EVENT_STATES.string -> {
                        val propertyData = property
                            .takeIf {
                                it.has("data") && !it.isNull(
                                    "data",
                                )
                            }
                            ?.let {
                                try {
                                    it.getJSONObject(
                                        "data",
                                    )
                                } catch (e: Exception) {
                                    logError(it, e.message)
                                    null
                                }
                            }
                            ?: continue

                        propertyData.applyActionEventStates(index, size)
                    }
                }
            }
        }
    }
}

/**
 * Each parsed tag may expand to zero or more names, and the result is joined with "|". If
 * parseTags yields null, the key is set to an empty string.
 */
fun JSONObject.replaceTags(tagsKey: String, index: Int, size: Int) {
    val tags = parseTags(optString(tagsKey))
    val value: String? = tags
        ?.flatMap { tag ->
            expandTags(tag, index, size)
        }
        ?.joinToString("|")
    put(tagsKey, value ?: "")
}

// A tag of the form "$<scope>:<name>" expands to indexed names according to its scope.
fun expandTags(
    tag: String,
    index: Int,
    size: Int,
): List<String> {
    // A tag needs both the "$" prefix and a colon; otherwise it is returned unchanged. Only the
    // text between the first and second colon is used as the name, so "$s:btn:x" uses "btn".
    return if (tag.startsWith("$") && tag.contains(":")) {
        val forReplacement = tag
            .removePrefix("$")
            .split(':')

        val tagScope = forReplacement.first()
        val tagName = forReplacement[1]

        // An unknown scope, or one not handled below, drops the tag entirely.
        val scope = TagScope.fromStringOrNull(tagScope) ?: return emptyList()
        val result = ArrayList<String>()
        when (scope) {
            TagScope.CURRENT_TAG -> result.add("${tagName}_$index")
            // With size 3 and index 1, the tag "btn" becomes btn_0 and btn_2 here; for ALL_TAGS it
            // becomes btn_0, btn_1 and btn_2, and for CURRENT_TAG only btn_1.
            TagScope.OTHER_TAGS -> repeat(size) { if (it != index) result.add("${tagName}_$it") }
            TagScope.ALL_TAGS -> repeat(size) { result.add("${tagName}_$it") }
            else -> Unit
        }
        result
    } else {
        listOf(tag)
    }
}
