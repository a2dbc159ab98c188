package styles

/** Which sides of a field view TdFieldView.applyInset sets. */
enum class Inset {
    /** Left and right. */
    HORIZONTAL
}
