/*
 * Fixed styles for headings and large body text, from text size 36 down to 20: bold for the three
 * largest, medium for subheading and regular for bodyLarge.
 */
package app.typography

object HeadingStyles {
    val headingXLarge = TextTypography(
        font = FontFamily.EFFRA_BOLD,
        textSize = 36f,
        lineHeight = 40
    )

    val headingLarge = TextTypography(
        font = FontFamily.EFFRA_BOLD,
        textSize = 32f,
        lineHeight = 36
    )

    val headingMedium = TextTypography(
        font = FontFamily.EFFRA_BOLD,
        textSize = 24f,
        lineHeight = 28
    )

    val subheading = TextTypography(
        font = FontFamily.EFFRA_MEDIUM,
        textSize = 22f,
        lineHeight = 24
    )

    val bodyLarge = TextTypography(
        font = FontFamily.EFFRA_REGULAR,
        textSize = 20f,
        lineHeight = 24
    )
}
