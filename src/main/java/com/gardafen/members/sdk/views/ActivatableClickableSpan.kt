package com.gardafen.members.sdk.views

import android.text.TextPaint
import android.text.style.ClickableSpan
import app.typography.TypographyStyles

/**
 * An underlined link span that is drawn in a darker color while pressed.
 */
abstract class ActivatableClickableSpan constructor(color: Int = 0xFF0060FC.toInt()) :
    ClickableSpan() {

    private var pressed = false

    // The color passed to the constructor is used when not pressed; the pressed color is fixed.
    private var pressedColor: Int = 0xFF253ADD.toInt()

    private val normalColor: Int = color

    /**
     * Only the flag changes. The new color appears once the text is next drawn.
     */
    fun setPressed(value: Boolean) {
        this.pressed = value
    }

    override fun updateDrawState(ds: TextPaint) {
        // The super call runs first so the color and underline set below win over ClickableSpan's
        // defaults.
        super.updateDrawState(ds)
        ds.color = if (pressed) pressedColor else normalColor
        ds.isUnderlineText = true
        ds.typeface = TypographyStyles.bodyRegular.font.typeface
    }
}
