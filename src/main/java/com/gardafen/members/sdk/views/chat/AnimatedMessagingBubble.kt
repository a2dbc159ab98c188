package com.gardafen.members.sdk.views.chat

/** A message bubble that animates in when it is first shown in a chat. */
interface AnimatedMessagingBubble {
    fun animateAppearance()
}
