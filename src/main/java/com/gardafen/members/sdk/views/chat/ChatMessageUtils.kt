package com.gardafen.members.sdk.views.chat

import chat.ChatMessage

/**
 * The field text is used when it is not empty; otherwise the first attachment's description. Null
 * if neither exists.
 */
fun ChatItemView.getMessageDescription(chatMessage: ChatMessage): String? {
    val descriptionText = chatMessage.data.field.text
    return descriptionText.takeIf { it?.isNotEmpty() ?: false }
        ?: chatMessage.attachmentData?.get(0)?.description
}
