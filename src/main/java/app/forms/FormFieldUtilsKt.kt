/*
 * Extensions on Screen that find and detach field views marked with the delete-on-back-pressed
 * option, read the screen_data object, and check whether any field has rules.
 */
package app.forms

import android.view.ViewGroup
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Screen
import org.json.JSONObject

fun Screen.hasDeleteOnBackPressedView(): Boolean {
    val fieldsWithDeleteOnBackPressedOptions = fields.filter { formField: FormField ->
        formField.params
            .contains("TDFieldOptionDeleteOnBackPressed")
    }
    // A field counts only if it carries the option and still holds a view.
    return fieldsWithDeleteOnBackPressedOptions.any { it.view != null }
}

fun Screen.removeDeleteOnBackPressedViews() {
    fields.filter { formField: FormField ->
        formField.params
            .contains("TDFieldOptionDeleteOnBackPressed")
    }.forEach {
        val v = it.view
        (v?.parent as? ViewGroup)?.removeView(it.view)
        // Clearing the reference after detaching makes hasDeleteOnBackPressedView return false
        // until a view is set again.
        it.view = null
    }
}

fun Screen.getScreenData(): JSONObject? {
    // Yields null when data is null or the stored value is not a JSONObject.
    return data?.get("screen_data") as? JSONObject
}

fun Screen.hasFieldRules(): Boolean {
    return fields.any { it.rules.isNotEmpty() }
}
