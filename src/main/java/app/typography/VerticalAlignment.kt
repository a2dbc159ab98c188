package app.typography

/**
 * An alignment enumeration pertaining to vertical alignment
 */
enum class VerticalAlignment(val value: String) {
    /** Top */
    TOP("top"),

    /** Centered */
    CENTER("center"),

    /** Bottom */
    BOTTOM("bottom");

    /**
     * Matching is exact and case-sensitive, so "Top" or " top" returns null rather than an entry.
     */
    companion object {
        /**
         * Find the enumeration corresponding with the given value.
         * It searches in the defined order and returns the first match.
         * @param value a value.
         * @return The matching enumeration, or null if none matches
         */
        @JvmStatic
        fun fromValue(value: String): VerticalAlignment? = find(value)

        /**
         * Find the enumeration corresponding with the given value.
         * It searches in the defined order and returns the first match.
         * @param value a value.
         * @return The matching enumeration, or null if none matches
         */
        fun find(value: String): VerticalAlignment? {
            // The strings are distinct, so the defined order has no effect on which entry is
            // returned.
            for (entry in values()) {
                if (entry.value == value) {
                    return entry
                }
            }
            return null
        }
    }
}
