package app.forms

import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.ActionJsonUtils
import org.json.JSONArray

/** A field built from this JSON (see ActionJsonUtils.parseFormField), in no list and no screen. */
fun org.json.JSONObject.toFormField(): FormField =
    ActionJsonUtils.parseFormField(this, null, false, null, null)

/**
 * The fields of this array, as body fields of screen or, with isFooter, as its footer fields.
 * Entries that are not objects are skipped.
 */
fun JSONArray.toFields(isFooter: Boolean, screen: Screen?): MutableList<FormField> {
    val fields = ArrayList<FormField>()
    for (i in 0 until length()) {
        val json = optJSONObject(i) ?: continue
        fields.add(ActionJsonUtils.parseFormField(json, fields, isFooter, screen, null))
    }
    return fields
}
