package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView
import app.navigation.FormController
import app.ui.FormFieldView
import app.ui.ViewUtils
import app.ui.formatTimeOfDay
import chat.ChatMessage
import chat.ChatSender
import colors.ColorProvider
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.TdAvatarInitials
import app.resources.Ids
import theme.ColorRole

/**
 * Base of a chat message bubble: the sender's avatar beside the bubble holding the field's text,
 * and the message's timestamp under it. bindContent() builds it afresh from the field; subclasses
 * fill the text and add to the bubble. A message flagged TDFieldOptionRight is the user's own.
 */
@SuppressLint("ViewConstructor")
open class ChatMessageView(
    context: Context,
    final override val field: FormField,
    protected val colorManager: ColorProvider,
    protected val controller: FormController
) : FrameLayout(context), FormFieldView, ChatMessageItem {

    override val chatMessage: ChatMessage = ChatMessage.fromField(field)

    override val viewField: FormField get() = this.field

    val isUserMessage: Boolean get() = this.field.params.contains("TDFieldOptionRight")

    /** How many action buttons the bubble shows; subclasses that add actions set it. */
    var numberOfActions = 0

    protected var tvTimestamp: TextView? = null

    init {
        field.view = this
        bindContent()
    }

    open fun bindContent() {
        removeAllViews()
        inflate(context, R.layout.chat_message_view, this)
        tvTimestamp = findViewById<TextView>(R.id.chat_message_timestamp).apply {
            text = formatTimeOfDay(chatMessage.data.timestamp, null)
            setTextColor(colorManager.getColor(ColorRole.TIMESTAMP))
        }
    }

    override fun setAvatarImage(sender: ChatSender?) {
        val avatar = findViewById<AvatarView>(Ids.messagingBubbleAvatarRoot)
        avatar.colorManager = TdAvatarInitials.AvatarColorSet.create(context, sender, field)
        avatar.setAvatarImage(sender)
    }

    override fun setAvatarImage(imageFileName: String) {
        findViewById<AvatarView>(Ids.messagingBubbleAvatarRoot)
            .setPlaceholderResource(ViewUtils.getDrawableId(context, imageFileName))
    }

    override fun commit() {}

    override fun refresh() {}

    override fun getBottomMargin() = 0

    override fun getFieldValue(): Any? = null

    override fun setFieldValue(value: Any?) {}
}
