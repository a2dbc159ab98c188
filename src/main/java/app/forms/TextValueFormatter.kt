package app.forms

/**
 * Tidies a text value for showing or reading out: white space around it (e.g. the trailing new
 * lines HTML leaves) is dropped; styled text keeps its spans.
 */
object TextValueFormatter {

    @JvmStatic
    fun format(text: CharSequence?): CharSequence = text?.trim() ?: ""

    /** The formatted text as a plain string; empty when the text is blank. */
    @JvmStatic
    fun normalize(text: CharSequence?): String = format(text).toString()
}
