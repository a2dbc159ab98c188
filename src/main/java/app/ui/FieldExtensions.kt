/*
 * Adds helpers on FormField for reading and writing its action data and field_data JSON, walking
 * nested container fields, and reading option flags from params. collectFields and collectViews
 * recurse through fieldLayouts in the same depth-first order, with each parent before its
 * container children. hasBoldLink builds on titleContainsLink, and getNumberOfLines reads through
 * getFieldData.
 */
package app.ui

import android.view.View
import com.gardafen.members.sdk.data.FieldLink
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.utils.FieldUtils
import org.json.JSONObject

fun FormField.putActionData(key: String, value: Any?) {
    // Without an action nothing is stored. With no data yet, a new JSONObject is created and
    // attached to the action.
    val action = action ?: return
    (action.data ?: JSONObject()).apply {
        // With org.json, putting a null value removes the key instead of storing null.
        put(key, value)
        action.data = this
    }
}

fun FormField.collectFields(): List<FormField> {
    val fields = mutableListOf<FormField>()
    // Self goes first, then each container field's subtree in order, so a parent with children A
    // and B yields the parent, then A's subtree, then B's subtree.
    fields += this

    fieldLayouts?.forEach { fieldLayout ->
        fieldLayout.containerFields?.let { containerFields ->
            containerFields.forEach { field ->
                fields += field.collectFields()
            }
        }
    }

    return fields
}

fun FormField.collectViews(): List<View> {
    val views = mutableListOf<View>()

    // Add self first
    view?.let { views += it }
    // Fields without a view are skipped, so this list can be shorter than collectFields and its
    // indices need not line up with it.
    fieldLayouts?.forEach { fieldLayout ->
        fieldLayout.containerFields?.let { containerFields ->
            containerFields.forEach { field ->
                views += field.collectViews()
            }
        }
    }

    return views
}

fun FormField.titleContainsLink(link: FieldLink?): Boolean {
    val text = link?.string ?: return false
    // This is a case-sensitive substring test, and a null title counts as no match.
    return title?.contains(text) ?: false
}

fun FormField.copyField(): FormField {
    return deepCopy(fields, screen, screenFooter, screenHiddenFields, conditional)
}

fun FormField.getDateFormat(): String {
    // With the international option, dates are read day first; otherwise they are read month
    // first.
    return if (params?.contains("TDFieldOptionInternationalFormat") == true) {
        "dd/MM/yyyy"
    } else {
        "MM/dd/yyyy"
    }
}

fun FormField.getFieldData(): JSONObject? {
    return data["field_data"] as? JSONObject
}

fun FormField.getMaxLength(): Int? {
    // as? Int yields null when the value is missing or stored as another type, such as Long or
    // String.
    return FieldUtils.getValue(this, "max_length") as? Int
}

fun FormField.getMinLength(): Int? {
    return FieldUtils.getValue(this, "min_length") as? Int
}

fun FormField.getNumberOfLines(): Int? {
    val fieldData = getFieldData()
    // optInt gives 0 for a missing key, so 0 and negative counts both become null.
    return fieldData?.optInt("fieldOptionNumberOfLines")?.takeIf { it > 0 }
}

fun FormField.isAsyncValidation(): Boolean {
    return params?.contains("TDFieldOptionAsyncValidation") ?: false
}

fun FormField.isHeading(): Boolean {
    return params?.contains("TDFieldOptionHeading") ?: false
}

fun FormField.hasBoldLink(): Boolean {
    val titleString = title ?: return false
    val links = links ?: return false

    if (links.isEmpty()) {
        return false
    }

    var hasBoldLink = false

    for (link in links) {
        // A link whose url equals this fixed string never counts, even when its text appears in
        // the title.
        if (link.url == "http://bold") {
            continue
        }

        // The first other link whose text appears in the title is enough to return true.
        if (titleContainsLink(link)) {
            hasBoldLink = true
            break
        }
    }

    return hasBoldLink
}

fun FormField.setFieldData(fieldData: JSONObject?) {
    data["field_data"] = fieldData
}
