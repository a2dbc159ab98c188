package com.gardafen.members.sdk.views.chat

import android.content.Context
import androidx.core.view.ViewCompat
import app.accessibility.ViewAccessibilityBase
import com.gardafen.members.sdk.views.TDImageButton
import app.resources.Dimens
import app.resources.Drawables

/**
 * An extension of `TDImageButton` for sending messages.
 *
 * @param context      the context
 * @param enabledColor the color to display when the button is enabled
 * @param buttonColor  the color to display when the button is disabled
 */
class SendButton(
    context: Context,
    private val enabledColor: Int,
    private val buttonColor: Int
) : TDImageButton(context) {

    init {
        setImageResource(Drawables.sendIcon)
        // Buttons start disabled. Constructor properties are set before init, so the overridden
        // setEnabled already has both colours here and applies buttonColor.
        isEnabled = false

        val padding = context.resources.getDimensionPixelSize(Dimens.sendButtonPadding)
        setPadding(padding, padding, padding, padding)
        ViewCompat.setAccessibilityDelegate(this, SendButtonAccessibilityHelper(this))
    }

    override fun setEnabled(enable: Boolean) {
        super.setEnabled(enable)
        // The colour always follows the state: enabledColor when enabled, buttonColor when
        // disabled.
        setButtonColor(if (enable) enabledColor else buttonColor)
    }

    private class SendButtonAccessibilityHelper(view: SendButton) :
        ViewAccessibilityBase<SendButton>(view) {
        override fun getRoleDescription(): String = "button".localize()
        override fun getLabelText(): String? = view.contentDescription?.toString()
        /**
         * At most one of the two hints is non-null at any time, depending on isEnabled.
         */
        override fun getStateDescription(): String? =
            if (!view.isEnabled) "Disabled. Type message to enable".localize() else null

        override fun getActionHint(): String? =
            if (view.isEnabled) "Double tap to send".localize() else null
    }
}
