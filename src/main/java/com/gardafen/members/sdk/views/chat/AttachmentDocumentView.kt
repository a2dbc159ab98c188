/*
 * A chat row for a document attachment. It shows one text block with the message description, the
 * file extension and, when known, the file size, plus an icon placed before or after the text
 * according to alignment. bind stores the message and alignment first, because buildDescription
 * and addAttachmentIcon read those fields. A tap forwards the first attachment's action to the
 * controller.
 */
package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import app.forms.formatFileSize
import app.navigation.FormController as ChatController
import app.ui.FontStyles
import chat.ChatMessage
import colors.ColorProvider
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.TextStyle
import com.gardafen.members.sdk.views.TDTextView
import theme.ColorRole
import app.resources.Dimens
import app.resources.Drawables
import app.resources.Ids
import app.resources.LayoutIds

@SuppressLint("ViewConstructor")
class AttachmentDocumentView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), ChatItemView {
    private lateinit var chatMessage: ChatMessage

    /**
     * addAttachmentIcon reads this value, so bind sets it before adding the icon.
     */
    private var alignEnd = false

    private val descriptionTextView: TDTextView by lazy { findViewById(Ids.tvDocumentDescription) }

    init {
        inflate(context, LayoutIds.attachmentDocumentView, this)

        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL

        // Only the horizontal padding comes from the dimension resource. The top and bottom
        // padding keep their existing values.
        val containerPadding = resources.getDimension(Dimens.attachmentSpacing).toInt()
        setPadding(containerPadding, paddingTop, containerPadding, paddingBottom)
    }

    override fun bind(field: FormField, chatMessage: ChatMessage, alignEnd: Boolean, controller: ChatController, colorManager: ColorProvider) {
        this.chatMessage = chatMessage
        this.alignEnd = alignEnd

        val description = getMessageDescription(chatMessage)
        setOtherDescription(description)

        descriptionTextView.setTextColor(colorManager.getColor(ColorRole.TEXT))

        addAttachmentIcon()

        setOnClickListener { v: View -> onAttachmentClicked(controller, chatMessage, v) }
    }

    private fun setOtherDescription(description: String?) {
        TextStyle.setFont(descriptionTextView, FontStyles.regularFont())
        descriptionTextView.setText(buildDescription(description))
    }

    /**
     * The text is the description, a line break, and then the first attachment's extension. The
     * text " | " and the formatted size are added only when the size is non-null and greater than
     * 0. A size of 0 gives just the description and the extension.
     */
    private fun buildDescription(description: String?): String {
        val fileType = chatMessage.attachmentData?.get(0)?.attachmentExtension
        val stringBuilder = StringBuilder()
        stringBuilder.append(description)
            .append("\n")
            .append(fileType)
        val fileSizeBytes = chatMessage.attachmentData?.get(0)?.fileSizeBytes
        fileSizeBytes
            ?.takeIf { it > 0 }
            ?.let {
                stringBuilder.append(" | ")
                    .append(formatFileSize(it))
            }
        return stringBuilder.toString()
    }

    private fun addAttachmentIcon() {
        val imageView = ImageView(context)
        val iconSpacing = resources.getDimensionPixelSize(Dimens.attachmentSpacing)

        imageView.setImageResource(Drawables.attachmentIcon)
        val iconPadding = resources.getDimensionPixelSize(Dimens.attachmentIconPadding)
        imageView.setPadding(iconPadding, iconPadding, iconPadding, iconPadding)
        imageView.setBackgroundResource(Drawables.attachmentIconBackground)

        val layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val viewAddIndex: Int
        // With end alignment, the icon becomes child 0, in front of the text, with a gap after it.
        // Otherwise it is added last, with a gap before it.
        if (this@AttachmentDocumentView.alignEnd) {
            layoutParams.marginEnd = iconSpacing
            viewAddIndex = 0
        } else {
            layoutParams.marginStart = iconSpacing
            viewAddIndex = childCount
        }

        imageView.layoutParams = layoutParams

        addView(imageView, viewAddIndex)
    }

    private fun onAttachmentClicked(controller: ChatController, chatMessage: ChatMessage, view: View?) {
        // Only the first attachment's action is used. If it is null, null is passed to the
        // controller.
        val action = chatMessage.attachmentData?.get(0)?.action
        controller.onAction(action, null)
    }
}
