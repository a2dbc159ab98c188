package colors

import android.content.Context
import palette.Palette

/** Makes the usual palette-aware manager, ThemedColorManager, over the given colours and palette. */
object DefaultColorManagerFactory : ColorManagerFactory {

    override fun createColorManager(
        context: Context?,
        fieldColor: Int?,
        fieldTextColor: Int?,
        layoutBackgroundColor: Int?,
        layoutBorderColor: Int?,
        palette: Palette
    ): ColorProvider = ThemedColorManager(
        ColorSet(fieldColor, fieldTextColor, layoutBackgroundColor, layoutBorderColor, palette),
        requireNotNull(context) { "a color manager needs a context" }
    )
}
