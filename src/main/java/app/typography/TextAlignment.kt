package app.typography

/**
 * A text alignment enumeration.
 */
enum class TextAlignment(val value: String) {
    /** Left */
    LEFT("left"),

    /** Center */
    CENTER("center"),

    /** Right */
    RIGHT("right");

    /**
     * Lookup is by exact, case-sensitive string. Unknown or differently cased input gives null.
     */
    companion object {
        /**
         * Find the enumeration corresponding with the given value.
         * It searches in the defined order and returns the first match.
         * @param value a value.
         * @return The matching enumeration, or null if none matches
         */
        @JvmStatic
        fun fromValue(value: String): TextAlignment? = find(value)

        /**
         * Find the enumeration corresponding with the given value.
         * It searches in the defined order and returns the first match.
         * @param value a value.
         * @return The matching enumeration, or null if none matches
         */
        fun find(value: String): TextAlignment? {
            // values() returns a new array on each call. Because the strings are distinct, the
            // first match is the only match.
            for (entry in values()) {
                if (entry.value == value) {
                    return entry
                }
            }
            return null
        }
    }
}
