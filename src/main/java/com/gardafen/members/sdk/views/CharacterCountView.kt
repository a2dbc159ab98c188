/*
 * Caption-styled text view that shows how many characters have been typed against an optional
 * minimum and maximum. The owner calls updateCounterText with the current length after each
 * change, and construction shows the counter for length zero.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import androidx.appcompat.widget.AppCompatTextView
import app.forms.setTypography
import app.typography.TypographyStyles

class CharacterCountView(context: Context, private val minLength: Int?,
                         private val maxLength: Int?) : AppCompatTextView(context) {
    init {
        updateCounterText()
        applyStyle()
    }

    fun applyStyle() {
        setTypography(TypographyStyles.captionRegular)
        setTextColor(0xFF565757.toInt())
    }

    @SuppressLint("SetTextI18n")
    fun updateCounterText(textLength: Int = 0) {
        val minText = minLength
        val maxText = maxLength

        // With only a maximum of 200 and a length of 5 this reads "5/200". With both limits null
        // the view shows no text.
        text =
                if (minText == null && maxText != null) {
                    "$textLength/$maxText"
                } else if (minText != null && maxText == null) {
                    "$textLength/$minText min"
                } else if (minText != null && maxText != null) {
                    "$textLength characters ($minText min | $maxText max)"
                } else {
                    ""
                }
    }
}
