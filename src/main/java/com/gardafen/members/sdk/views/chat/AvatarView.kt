/*
 * A circular avatar for a chat sender that shows either a loaded image or the sender's initials.
 * setAvatarImage picks the display: a placeholder drawable when there is no sender, initials when
 * there is no URL, and otherwise a remote image that falls back to initials if loading fails.
 * Assigning colorManager also passes it on to the initials view.
 */
package com.gardafen.members.sdk.views.chat

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.gardafen.members.sdk.views.TdAvatarInitials
import com.gardafen.members.sdk.views.WebImageView
import chat.ChatSender
import colors.ColorProvider
import app.resources.Drawables
import app.resources.Ids
import app.resources.LayoutIds

class AvatarView(ctx: Context, attrs: AttributeSet) : FrameLayout(ctx, attrs) {
    private val initialsView: TdAvatarInitials
    private val avatarImage: WebImageView

    var colorManager: ColorProvider? = null
        set(colorManager) {
            field = colorManager
            initialsView.colorManager = colorManager
        }

    init {
        inflate(context, LayoutIds.avatarView, this)

        initialsView = findViewById(Ids.tdTvInitials)
        avatarImage = findViewById(Ids.wivAttachmentAvatar)
    }

    private fun showInitials(sender: ChatSender) {
        initialsView.visibility = VISIBLE
        initialsView.setInitials(sender.name)
        // The image is made INVISIBLE rather than GONE, so it still takes up its space in the
        // frame.
        avatarImage.visibility = INVISIBLE
    }

    fun setPlaceholderResource(id: Int) {
        avatarImage.setImageResourceId(id)
    }

    fun setAvatarImage(sender: ChatSender?) {
        if (sender == null) {
            avatarImage.setImageResourceId(Drawables.avatarPlaceholder)
            return
        }
        val url = sender.avatarUrl
        // The literal string "null" is treated the same as a missing URL.
        if (url == null || url == "null") {
            showInitials(sender)
            return
        }

        avatarImage.loadImage(url, { showInitials(sender) }, false)
    }
}
