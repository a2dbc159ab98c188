/*
 * Names the font weights and styles used across the app, each with a text name and a typeface
 * taken from the SDK. fromName turns a stored name back into a value, and hasFontStyle tells
 * whether a form field carries its own font and size.
 */
package app.typography

import android.graphics.Typeface
import com.gardafen.members.sdk.SdkCore as GardafenSdk
import com.gardafen.members.sdk.data.FormField

enum class FontFamily(val fontName: String) {
    EFFRA_LIGHT("effra-light"),
    EFFRA_LIGHT_ITALIC("effra-light-italic"),
    EFFRA_REGULAR("effra-regular"),
    EFFRA_REGULAR_ITALIC("effra-regular-italic"),
    EFFRA_MEDIUM("effra-medium"),
    EFFRA_MEDIUM_ITALIC("effra-medium-italic"),
    EFFRA_BOLD("effra-bold"),
    EFFRA_BOLD_ITALIC("effra-bold-italic");

    companion object {
        @JvmStatic
        fun fromName(value: String): FontFamily? {
            // Matches fontName exactly and case-sensitively; unknown names give null.
            return FontFamily.values().find { it.fontName == value }
        }

        fun hasFontStyle(field: FormField?): Boolean {
            // True only when the field, its layout, the font size and the font are all present.
            return field?.layout?.fontSize != null &&
                    field.layout?.font != null
        }
    }

    val typeface: Typeface
        get() = when (this) {
            EFFRA_LIGHT -> GardafenSdk.fontLight
            EFFRA_LIGHT_ITALIC -> GardafenSdk.fontLightItalic
            EFFRA_REGULAR -> GardafenSdk.fontRegular
            EFFRA_REGULAR_ITALIC -> GardafenSdk.fontItalic
            EFFRA_MEDIUM -> GardafenSdk.fontMedium
            EFFRA_MEDIUM_ITALIC -> GardafenSdk.fontMediumItalic
            EFFRA_BOLD -> GardafenSdk.fontBold
            EFFRA_BOLD_ITALIC -> GardafenSdk.fontBoldItalic
        }
}
