/*
 * Kinds of size a Dimension can hold; only DP and PERCENT use its value.
 */
package app.typography

enum class DimensionType {
    DP,
    PERCENT,
    PARENT,
    CONTENT
}
