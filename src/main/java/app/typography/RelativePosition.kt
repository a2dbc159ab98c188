package app.typography

/**
 * An alignment enumeration pertaining to relative position
 */
enum class RelativePosition(val value: String) {
    /** Above */
    ABOVE("above"),

    /** At the top */
    TOP("top"),

    /** Centered */
    CENTER("center"),

    /** At the baseline */
    BASELINE("baseline"),

    /** At the bottom */
    BOTTOM("bottom"),

    /** Below */
    BELOW("below");

    /**
     * Exact, case-sensitive string match. An unrecognised position gives null, and callers have to
     * handle that case.
     */
    companion object {
        /**
         * Find the enumeration corresponding with the given value.
         * It searches in the defined order and returns the first match.
         * @param value a value.
         * @return The matching enumeration, or null if none matches
         */
        @JvmStatic
        fun fromValue(value: String): RelativePosition? = find(value)

        /**
         * Find the enumeration corresponding with the given value.
         * It searches in the defined order and returns the first match.
         * @param value a value.
         * @return The matching enumeration, or null if none matches
         */
        fun find(value: String): RelativePosition? {
            // All six strings are distinct, so the order of entries never changes which entry is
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
