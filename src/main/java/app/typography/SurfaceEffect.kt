package app.typography

/**
 * A named surface style.
 */
enum class SurfaceEffect(val value: String) {
    DIALOG_STICKERSHEET("dialog-stickersheet"),

    DIALOG_BASE_V1("dialog-base-v1"),

    DASHED_BORDER("dashed-border"),

    DROP_SHADOW("drop-shadow");

    /**
     * Lookup needs the full hyphenated string, such as "drop-shadow". Names with underscores or
     * different case return null.
     */
    companion object {
        /**
         * Find the enumeration corresponding with the given value.
         * It searches in the defined order and returns the first match.
         * @param value a value.
         * @return The matching enumeration, or null if none matches
         */
        @JvmStatic
        fun fromValue(value: String): SurfaceEffect? = find(value)

        /**
         * Find the enumeration corresponding with the given value.
         * It searches in the defined order and returns the first match.
         * @param value a value.
         * @return The matching enumeration, or null if none matches
         */
        fun find(value: String): SurfaceEffect? {
            // Values are distinct, so the first match is the only possible match.
            for (entry in values()) {
                if (entry.value == value) {
                    return entry
                }
            }
            return null
        }
    }
}
