package app.typography

/**
 * An alignment enumeration pertaining to horizontal position
 */
enum class HorizontalPosition(val value: String) {
    /** Leftward */
    LEFTWARD("leftward"),

    /** Left */
    LEFT("left"),

    /** Centered */
    CENTER("center"),

    /** Right */
    RIGHT("right"),

    /** Rightward */
    RIGHTWARD("rightward");

    /**
     * Exact, case-sensitive lookup. "leftward" and "left" are separate entries, and neither one is
     * matched by a prefix of the other.
     */
    companion object {
        /**
         * Find the enumeration corresponding with the given value.
         * It searches in the defined order and returns the first match.
         * @param value a value.
         * @return The matching enumeration, or null if none matches
         */
        @JvmStatic
        fun fromValue(value: String): HorizontalPosition? = find(value)

        /**
         * Find the enumeration corresponding with the given value.
         * It searches in the defined order and returns the first match.
         * @param value a value.
         * @return The matching enumeration, or null if none matches
         */
        fun find(value: String): HorizontalPosition? {
            // Equality is checked on the whole string, so "left" never returns LEFTWARD, even
            // though LEFTWARD comes first.
            for (entry in values()) {
                if (entry.value == value) {
                    return entry
                }
            }
            return null
        }
    }
}
