package colors

import android.content.Context
import app.forms.boxIfValid
import app.ui.ColorUtils as ColorResolver
import theme.ColorRole

/**
 * Palette-aware color manager. Resolution chain per role:
 *   1. Palette entry, when the palette is usable.
 *   2. Brand colors via [ColorResolver] (primary/secondary/tertiary) or the matching [ColorSet] field.
 *   3. [ColorSet.fieldColor].
 *   4. [ColorProvider.DEFAULTS.getAccentColor].
 */
open class ThemedColorManager(
    protected val colorSet: ColorSet,
    protected val context: Context
) : ColorProvider {

    /**
     * Read lazily from the color set on first access.
     */
    protected val palette by lazy { colorSet.palette }

    /**
     * Returns an empty string rather than null when the palette is unusable.
     */
    override fun getColorString(colorName: ColorRole): String =
        ColorProvider.DEFAULTS.resolveColorString(colorName, palette).orEmpty()

    override fun getColor(colorName: ColorRole): Int {
        // A usable palette wins for every role, including the brand roles.
        ColorProvider.DEFAULTS.resolveColor(context, colorName, palette)?.let { return it }
        // Used as an expression, so it must cover every ColorRole, and a new role will not compile
        // until added here. Each branch result is checked again by boxIfValid, and the accent
        // color is the final fallback.
        return when (colorName) {
            // Brand roles: resolved brand color first, then the field color.
            ColorRole.PRIMARY -> ColorResolver.primaryColor(context).boxIfValid()
                ?: colorSet.fieldColor
            ColorRole.SECONDARY -> ColorResolver.secondaryColor(context).boxIfValid()
                ?: colorSet.fieldColor
            ColorRole.TERTIARY -> ColorResolver.tertiaryColor(context).boxIfValid()
                ?: colorSet.fieldColor

            // Roles backed by a layout or text color, falling back to the field color.
            ColorRole.BACKGROUND,
            ColorRole.SELECTED_BACKGROUND -> colorSet.layoutBackgroundColor?.boxIfValid()
                ?: colorSet.fieldColor
            ColorRole.BORDER,
            ColorRole.SELECTED_BORDER -> colorSet.layoutBorderColor?.boxIfValid()
                ?: colorSet.fieldColor
            ColorRole.TIMESTAMP,
            ColorRole.TEXT,
            ColorRole.ACTION_TEXT,
            ColorRole.ACTION_DISABLE_TEXT,
            ColorRole.TEXT_INPUT -> colorSet.fieldTextColor?.boxIfValid()
                ?: colorSet.fieldColor
            // Avatar background shares its source with BACKGROUND.
            ColorRole.AVATAR_BACKGROUND ->
                colorSet.layoutBackgroundColor?.boxIfValid()
                    ?: colorSet.fieldColor
            // Avatar text shares its source with TEXT.
            ColorRole.AVATAR_TEXT ->
                colorSet.fieldTextColor?.boxIfValid()
                    ?: colorSet.fieldColor

            // Roles that use the field color directly.
            ColorRole.SEPARATOR,
            ColorRole.ACTIVE,
            ColorRole.DISABLED,
            ColorRole.DEFAULT,
            ColorRole.OUTLINE,
            ColorRole.TEXT_INPUT_OUTLINE,
            ColorRole.FAST_SCROLL,
            ColorRole.ARROW,
            ColorRole.NEW_MESSAGE -> colorSet.fieldColor
        }?.boxIfValid() ?: ColorProvider.DEFAULTS.getAccentColor()
    }
}
