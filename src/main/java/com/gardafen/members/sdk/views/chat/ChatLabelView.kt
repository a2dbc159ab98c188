package com.gardafen.members.sdk.views.chat

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import app.screens.ScreenCallbacks
import app.typography.FieldRenderer
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView

/**
 * The date line between a chat's messages ("TODAY", "YESTERDAY", a weekday or a date), centred.
 * ChatDateHelper adds its "dateDelimiter" fields and removes the lines that repeat a day.
 */
class ChatLabelView(context: Context, field: FormField) : FormTextLabelTextView(context, field) {
    init {
        gravity = Gravity.CENTER_HORIZONTAL
    }

    companion object {
        @JvmStatic
        fun attach(
            activity: MainActivity,
            root: ViewGroup,
            field: FormField,
            index: Int,
            controller: ScreenCallbacks
        ): Boolean {
            FieldRenderer.addToParent(ChatLabelView(activity, field), root, index)
            return true
        }
    }
}
