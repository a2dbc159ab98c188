/*
 * Fixed text styles for buttons, each at text size 18 with line height 20, differing only in font
 * weight.
 */
package app.typography

object ButtonStyles {
    val buttonMedium = TextTypography(
        font = FontFamily.EFFRA_MEDIUM,
        textSize = 18f,
        lineHeight = 20
    )

    val buttonBold = TextTypography(
        font = FontFamily.EFFRA_BOLD,
        textSize = 18f,
        lineHeight = 20
    )

    val buttonMediumSecondary = TextTypography(
        font = FontFamily.EFFRA_MEDIUM,
        textSize = 18f,
        lineHeight = 20
    )
}
