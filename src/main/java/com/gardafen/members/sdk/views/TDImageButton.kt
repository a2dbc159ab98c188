package com.gardafen.members.sdk.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton

/**
 * The SDK's image button: the navigator's menu, back and close buttons (inflated from its
 * layout), the chat send button and the scroll-down button.
 */
open class TDImageButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageButton(context, attrs) {

    /** Draws the button's icon in [color]; the background is left as it is. */
    fun setButtonColor(color: Int) {
        setColorFilter(color)
    }
}
