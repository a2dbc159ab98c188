package app.forms

import android.text.SpannableStringBuilder

/** Puts text in place of everything builder holds, spans included. */
fun replaceText(builder: SpannableStringBuilder, text: String) {
    builder.clear()
    builder.clearSpans()
    builder.append(text)
}
