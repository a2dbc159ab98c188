/*
 * Declares how a ColorProvider is built from a context, a required palette and four optional
 * colours that default to null.
 */
package colors

import android.content.Context
import palette.Palette

/**
 * Factory for creating theme-based color managers.
 */
interface ColorManagerFactory {
    fun createColorManager(
        context: Context?,
        fieldColor: Int? = null,
        fieldTextColor: Int? = null,
        layoutBackgroundColor: Int? = null,
        layoutBorderColor: Int? = null,
        palette: Palette
    ): ColorProvider
}
