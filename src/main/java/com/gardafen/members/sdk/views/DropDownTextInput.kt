package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import app.navigation.FormController
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.utils.FieldUtils
import org.json.JSONArray

/**
 * The input of an autocomplete text field. Besides the field edit text it knows the values the
 * field accepts: the texts of the field's "search_data" items.
 */
@SuppressLint("ViewConstructor")
class DropDownTextInput(
    activity: MainActivity,
    controller: FormController?,
    private val formField: FormField,
    host: TdFieldView
) : FieldEditText(activity, controller, host) {

    /**
     * Read from the field each time, so data the screen puts on the field later is seen; null when
     * the field has no "search_data" array.
     */
    val dropDownItems: List<String>?
        get() {
            val data = FieldUtils.getValue(formField, "search_data") as? JSONArray ?: return null
            return (0 until data.length()).mapNotNull { data.optJSONObject(it)?.optString("text") }
        }
}
