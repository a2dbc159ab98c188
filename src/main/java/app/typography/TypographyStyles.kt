/*
 * Fixed body and caption styles. Body is size 18 with line height 24, in regular, medium and bold.
 * Caption is size 15 with line height 20, in regular and medium.
 */
package app.typography

object TypographyStyles {
    val bodyRegular = TextTypography(
        font = FontFamily.EFFRA_REGULAR,
        textSize = 18f,
        lineHeight = 24
    )

    val bodyMedium = TextTypography(
        font = FontFamily.EFFRA_MEDIUM,
        textSize = 18f,
        lineHeight = 24
    )

    val bodyBold = TextTypography(
        font = FontFamily.EFFRA_BOLD,
        textSize = 18f,
        lineHeight = 24
    )

    val captionRegular = TextTypography(
        font = FontFamily.EFFRA_REGULAR,
        textSize = 15f,
        lineHeight = 20
    )

    val captionMedium = TextTypography(
        font = FontFamily.EFFRA_MEDIUM,
        textSize = 15f,
        lineHeight = 20
    )
}
