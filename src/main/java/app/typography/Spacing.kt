package app.typography

import app.forms.dpToPx

object Spacing {
    /**
     * These are evaluated once, on first use of Spacing, and then reused as pixels.
     */
    val smallPadding = 8f.dpToPx()
    val smallSpacing = 8f.dpToPx()
}
