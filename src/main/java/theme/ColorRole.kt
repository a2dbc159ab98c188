package theme

/**
 * The part of a view a colour is asked for. A palette from the server may give a colour for each
 * role; ThemedColorManager says where each role falls back to.
 */
enum class ColorRole {
    PRIMARY,
    SECONDARY,
    TERTIARY,
    BACKGROUND,
    SELECTED_BACKGROUND,
    BORDER,
    SELECTED_BORDER,
    TIMESTAMP,
    TEXT,
    ACTION_TEXT,
    ACTION_DISABLE_TEXT,
    TEXT_INPUT,
    AVATAR_BACKGROUND,
    AVATAR_TEXT,
    SEPARATOR,
    ACTIVE,
    DISABLED,
    DEFAULT,
    OUTLINE,
    TEXT_INPUT_OUTLINE,
    FAST_SCROLL,
    ARROW,
    NEW_MESSAGE
}
