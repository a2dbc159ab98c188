package app.templating.model

/**
 * Which rows a templated tag "$<scope>:<name>" names: the current row, every other row, or all
 * rows.
 */
enum class TagScope(val string: String) {
    CURRENT_TAG("current"),
    OTHER_TAGS("other"),
    ALL_TAGS("all");

    companion object {
        /** The scope written as text, or null when text names none. */
        @JvmStatic
        fun fromStringOrNull(text: String?): TagScope? = values().firstOrNull { it.string == text }
    }
}
