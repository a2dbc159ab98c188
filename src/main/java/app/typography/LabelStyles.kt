/*
 * Fixed label styles at text size 18 with line height 20, in regular, medium and bold weights.
 */
package app.typography

object LabelStyles {
    val labelRegular = TextTypography(
        font = FontFamily.EFFRA_REGULAR,
        textSize = 18f,
        lineHeight = 20
    )

    val labelMedium = TextTypography(
        font = FontFamily.EFFRA_MEDIUM,
        textSize = 18f,
        lineHeight = 20
    )

    val labelBold = TextTypography(
        font = FontFamily.EFFRA_BOLD,
        textSize = 18f,
        lineHeight = 20
    )
}
