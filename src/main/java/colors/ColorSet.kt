/*
 * Holds one form field's optional colours together with the palette to resolve them against, and
 * builds them from a FormField.
 */
package colors

import android.content.Context
import app.forms.StringResources
import app.forms.boxIfValid
import com.gardafen.members.sdk.data.FormField
import palettes.getPaletteFor
import palettes.paletteName
import palette.Palette

/**
 * Centralized color and palette data.
 */
data class ColorSet(
    val fieldColor: Int? = null,
    val fieldTextColor: Int? = null,
    val layoutBackgroundColor: Int? = null,
    val layoutBorderColor: Int? = null,
    val palette: Palette
) {
    /**
     * The field colour, the text colour and the layout background are parsed by StringResources
     * against the context, but the border only goes through boxIfValid. With no formField, every
     * colour is null and only the palette is kept.
     */
    companion object FACTORY {
        /**
         * Creates ColorSet from FormField decision object.
         */
        fun fromDataObject(
            context: Context,
            formField: FormField? = null,
            palette: Palette = getPaletteFor(formField?.paletteName ?: "")
        ): ColorSet = formField?.let { decision ->
            ColorSet(
                fieldColor = StringResources.parseColor(decision.color, context),
                fieldTextColor = StringResources.parseColor(decision.textColor, context),
                layoutBackgroundColor = decision.layout?.backgroundColor?.let {
                    // Parsed only when both the layout and its background colour are non-null;
                    // otherwise the value stays null.
                    StringResources.parseColor(it, context)
                },
                layoutBorderColor = decision.layout?.borderColor?.boxIfValid(),
                palette = palette
            )
        } ?: ColorSet(palette = palette)
    }
}
