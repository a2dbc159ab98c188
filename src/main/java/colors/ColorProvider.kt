package colors

import android.content.Context
import android.graphics.Color
import app.ui.ColorUtils as ColorResolver
import palettes.isUsable
import theme.ColorRole
import palette.Palette

interface ColorProvider {

    fun getColorString(colorName: ColorRole): String?

    fun getColor(colorName: ColorRole): Int

    companion object DEFAULTS {
        /**
         * Parsed once when the companion initializes. Color.WHITE is passed as the fallback value.
         */
        private val primaryColorValue = ColorResolver.parseHexColor("0x77F300", Color.WHITE)

        fun getPrimaryColor(): Int {
            return primaryColorValue
        }

        private val accentColorValue = ColorResolver.parseHexColor("#5B2F91", Color.WHITE)

        fun getAccentColor(): Int {
            return accentColorValue
        }

        /**
         * Returns null for an unusable palette, so each caller chooses its own fallback.
         */
        fun resolveColor(context: Context, colorName: ColorRole, palette: Palette): Int? {
            if (palette.isUsable()) {
                return palette.color(colorName)
            }
            return null
        }

        /**
         * Same palette check as resolveColor, returning null when the palette is unusable.
         */
        fun resolveColorString(colorName: ColorRole, palette: Palette): String? {
            if (palette.isUsable()) {
                return palette.colorString(colorName)
            }
            return null
        }

        /**
         * The colour a manager gives for a role nothing sets (the accent colour, ThemedColorManager's
         * last fallback); boxIfValid turns it into null, and callers compare with it to keep their own.
         */
        val DEFAULT: Int
            get() = accentColorValue
    }
}
