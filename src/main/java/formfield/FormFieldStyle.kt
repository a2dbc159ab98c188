/*
 * Derives display settings shared by form fields from FormField data: resolved text and background
 * colors, layout values and flags from its params list. Every value tolerates a null field, which
 * gives black text, no background and false flags.
 */
package formfield

import android.content.Context
import android.graphics.Color
import com.gardafen.members.sdk.data.FormField
import app.ui.ColorUtils as ColorResolver

abstract class FormFieldStyle(
    context: Context,
    tdField: FormField?,
) {
    /**
     * A blank or missing color name falls back to black. The property is a var, so it can be
     * reassigned after construction.
     */
    var textColor = tdField?.textColor?.let { color ->
        when {
            color.isNotBlank() -> ColorResolver.resolveNamedColor(context, color)
            else -> Color.BLACK
        }
    } ?: Color.BLACK

    val backgroundColor = tdField?.layout?.backgroundColor?.let { color ->
        when {
            // Unlike the text color, a blank background color gives null rather than a default.
            color.isNotBlank() -> ColorResolver.resolveNamedColor(context, color)
            else -> null
        }
    }

    val cornerRadius = tdField?.layout?.cornerRadius
    val layout = tdField?.layout
    val innerPadding = tdField?.layout?.innerPadding
    val isSingleLine = tdField?.params?.contains("TDFieldOptionSingleLine") == true
    val isSameLine = tdField?.params?.contains("TDFieldOptionSameLine") == true
    val isRightAligned = tdField?.params?.contains("TDFieldOptionRight") == true
}
