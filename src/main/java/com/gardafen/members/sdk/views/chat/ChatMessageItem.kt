package com.gardafen.members.sdk.views.chat

import chat.ChatMessage
import chat.ChatSender
import com.gardafen.members.sdk.data.FormField

/**
 * A view in a chat's list of messages: the message it shows and its field, and its avatar, set
 * from the message's sender or from an image file name.
 */
interface ChatMessageItem {
    val chatMessage: ChatMessage

    val viewField: FormField

    fun setAvatarImage(sender: ChatSender?)

    fun setAvatarImage(imageFileName: String)
}
