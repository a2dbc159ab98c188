package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.DimensionHelper
import chat.ChatActionData
import colors.ColorSet
import colors.ThemedColorManager
import colors.ColorProvider
import theme.ColorRole

/**
 * One action row of a chat bubble (ChatActionsView): the action's text, in the action colour while
 * it may be tapped and in the disabled colour after. Its tag is the pair (action, position).
 */
@SuppressLint("ViewConstructor")
class ChatActionButtonView(
    context: Context,
    index: Int,
    actionData: ChatActionData,
    private val colorManager: ColorProvider,
    private val listener: ActionClickListener
) : LinearLayout(context) {

    /** Told of a tap on an enabled action, with its data. */
    fun interface ActionClickListener {
        fun onActionClick(actionData: ChatActionData)
    }

    val chatActionData: ChatActionData = actionData

    val textView: TextView = TextView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        val padding = DimensionHelper.dpToPx(12)
        setPadding(padding, padding, padding, padding)
        // A blank action text falls back to the action's other text.
        textView.text = actionData.actionText?.takeIf { it.isNotBlank() } ?: actionData.text
        textView.gravity = Gravity.CENTER
        addView(textView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        tag = Pair(actionData.action, index)
        setOnClickListener {
            if (isEnabled) {
                listener.onActionClick(chatActionData)
            }
        }
        // A missing isEnabled counts as enabled.
        setActionEnabled(actionData.isEnabled ?: true)
    }

    fun setActionEnabled(enabled: Boolean) {
        isEnabled = enabled
        chatActionData.isEnabled = enabled
        textView.setTextColor(colorManager.getColor(if (enabled) ColorRole.ACTION_TEXT else ColorRole.ACTION_DISABLE_TEXT))
    }

    /** The colours of an action: its own text colour, its disabled colour and the bubble's text colour over the theme's. */
    class ButtonColorManager(
        context: Context,
        colorSet: ColorSet,
        private val actionTextColor: Int?,
        private val disabledColor: Int,
        private val textColor: Int?
    ) : ThemedColorManager(colorSet, context) {

        override fun getColor(colorName: ColorRole): Int = when (colorName) {
            ColorRole.ACTION_TEXT -> actionTextColor ?: super.getColor(colorName)
            ColorRole.ACTION_DISABLE_TEXT -> disabledColor
            ColorRole.TEXT -> textColor ?: super.getColor(colorName)
            else -> super.getColor(colorName)
        }
    }
}
