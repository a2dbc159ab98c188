package palette

import android.graphics.Color
import theme.ColorRole

/** A named set of colours (role name to colour string) sent by the server. */
class Palette(val paletteId: String, val properties: HashMap<String, String>) {

    /** The colour string for the role ("" when the palette has none); keys are the role names in camel case. */
    fun colorString(role: ColorRole): String =
        properties[role.name.lowercase().split('_').mapIndexed { i, part ->
            if (i == 0) part else part.replaceFirstChar { it.uppercase() }
        }.joinToString("")].orEmpty()

    /** The colour for the role ("#" or "0x" hex), or null when the palette has none or it does not parse. */
    fun color(role: ColorRole): Int? {
        val value = colorString(role).trim().takeIf { it.isNotEmpty() } ?: return null
        return try {
            Color.parseColor(if (value.startsWith("0x")) "#" + value.substring(2) else value)
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}
