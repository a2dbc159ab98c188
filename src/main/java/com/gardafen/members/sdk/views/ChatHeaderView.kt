package com.gardafen.members.sdk.views

import android.content.Context
import android.view.View
import androidx.appcompat.widget.AppCompatTextView

/** The empty space above a chat's first message (MessageRoomScreen gives it its height). */
class ChatHeaderView(context: Context) : AppCompatTextView(context) {
    init {
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }
}
