/*
 * Text alignment values, each with a label; fromLabel returns null for any label that does not
 * match exactly.
 */
package app.typography

enum class TextAlignment2(val label: String) {
    LEFT("left"),
    CENTER("center"),
    RIGHT("right");

    companion object {
        @JvmStatic
        fun fromLabel(value: String) : TextAlignment2? {
            return TextAlignment2.values().find { it.label == value }
        }
    }

}
