/*
 * A contract for chat row views: bind fills a row from one message and its field, with the
 * alignment, controller and colours.
 */
package com.gardafen.members.sdk.views.chat

import app.navigation.FormController as ChatController
import chat.ChatMessage
import colors.ColorProvider
import com.gardafen.members.sdk.data.FormField

interface ChatItemView {
    fun bind(field: FormField, chatMessage: ChatMessage, alignEnd: Boolean, controller: ChatController, colorManager: ColorProvider)
}
