/*
 * A chat row that shows a message's attachments as up to three thumbnails in one large slot and
 * two small slots, with a description below. bind must store the controller before bindThumbnails
 * runs, because loadImage reads the controller's activity. Each thumbnail shows either a file icon
 * for document-type attachments or an image loaded from its URL. A tap runs the field's action and
 * then fires the field's ON_CLICK event.
 */
package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.forms.ActionEventStateActions
import app.forms.setFileIcon
import app.image.ImageLoader
import app.navigation.FormController as ChatController
import app.ui.DimensionHelper
import app.ui.FontStyles
import chat.AttachmentData
import chat.ChatMessage
import colors.ColorProvider
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.TextStyle
import com.gardafen.members.sdk.views.CardView
import field.FieldActionEvent
import theme.ColorRole
import app.resources.ColorRes
import app.resources.Dimens
import app.resources.Ids
import app.resources.LayoutIds

@SuppressLint("ViewConstructor")
class AttachmentImageView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), ChatItemView {
    private lateinit var controller: ChatController

    private var descriptionView: TextView? = null

    init {
        inflate(context, LayoutIds.attachmentImageView, this)
    }

    override fun bind(field: FormField, chatMessage: ChatMessage, alignEnd: Boolean, controller: ChatController, colorManager: ColorProvider) {
        // This must happen before bindThumbnails. Reading a lateinit property before it is
        // assigned throws UninitializedPropertyAccessException.
        this.controller = controller
        val imageAttachments = chatMessage.attachmentData
        descriptionView = findViewById(Ids.tvImageDescription)

        applyHeaderStyle(alignEnd, colorManager.getColor(ColorRole.BACKGROUND))
        bindThumbnails(imageAttachments)

        val description = getMessageDescription(chatMessage)
        setImageDescription(description)

        descriptionView?.setTextColor(colorManager.getColor(ColorRole.TEXT))

        setOnClickListener { v: View -> onRootClicked(controller, field, v) }
    }

    /**
     * The card gets the background colour and the attachment content is made visible. For end
     * alignment, bringChildToFront moves the small-thumbnail container to the end of
     * imagesContainer's child list. The large image's margin is also moved from the start side to
     * the end side.
     */
    private fun applyHeaderStyle(alignEnd: Boolean, backgroundColor: Int) {
        val headerView = findViewById<CardView>(Ids.cardView)
        headerView?.setBackgroundColor(backgroundColor)

        findViewById<View>(Ids.attachmentContent).visibility = VISIBLE

        if (alignEnd) {
            val containerView = findViewById<ViewGroup>(Ids.imagesContainer)
            val topView = findViewById<View>(Ids.smallImagesContainer)
            containerView.bringChildToFront(topView)

            val firstImageView = findViewById<ImageView>(Ids.ivAttachmentImage)
            // The cast expects LinearLayout.LayoutParams, so the large image's parent must be a
            // LinearLayout or the cast throws.
            val lp = firstImageView.layoutParams as LayoutParams
            lp.marginStart = 0
            lp.marginEnd = DimensionHelper.getPixelOffset(context, Dimens.attachmentImageMarginEnd)
            firstImageView.layoutParams = lp
        }
    }

    /**
     * The layout depends on the count. With 1, the small-thumbnail container is hidden. With 2,
     * the bottom small slot is hidden. Otherwise the container is widened and entries [0] to [2]
     * are bound, so this branch needs at least three entries, and any entries beyond the third are
     * not shown. The return value is the result of the last bindThumbnail call.
     */
    private fun bindThumbnails(attachmentsData: Array<out AttachmentData?>?): Any? {
        if (attachmentsData == null)
            return null

        val topThumbContainer = findViewById<ViewGroup>(Ids.smallImagesContainer)
        val leftThumb = findViewById<ImageView>(Ids.ivAttachmentImage)
        val rightBottomThumb = findViewById<ImageView>(Ids.ivBottomSmall)
        val rightTopThumb = findViewById<ImageView>(Ids.ivTopSmall)

        return when (attachmentsData.size) {
            1 -> {
                topThumbContainer.visibility = GONE
                bindThumbnail(leftThumb, attachmentsData[0])
            }
            2 -> {
                rightBottomThumb.visibility = GONE
                bindThumbnail(leftThumb, attachmentsData[0])
                bindThumbnail(rightTopThumb, attachmentsData[1])
            }
            else -> {
                val topThumbParams = topThumbContainer.layoutParams
                topThumbParams.width = DimensionHelper.getPixelOffset(context, Dimens.smallImagesContainerWidth)
                topThumbContainer.layoutParams = topThumbParams

                bindThumbnail(leftThumb, attachmentsData[0])
                bindThumbnail(rightTopThumb, attachmentsData[1])
                bindThumbnail(rightBottomThumb, attachmentsData[2])
            }
        }
    }

    @SuppressLint("DefaultLocale")
    private fun bindThumbnail(view: ImageView, attachmentData: AttachmentData?): Any? {
        if (attachmentData == null) {
            return null
        }

        if (attachmentData.type == "document") {
            view.setFileIcon(attachmentData)

            view.setBackgroundColor(ContextCompat.getColor(view.context, ColorRes.fileIconBackground))
            val padding = DimensionHelper.getPixelOffset(view.context, Dimens.fileIconPadding)
            view.setPadding(padding, padding, padding, padding)
            view.scaleType = ImageView.ScaleType.FIT_CENTER
        } else {
            return loadImage(view, attachmentData)
        }
        return view
    }

    /**
     * When the attachment has no URL, no load is started and the method returns null.
     */
    private fun loadImage(view: ImageView, attachmentData: AttachmentData): Unit? {
        return attachmentData.url?.let { url ->
            val activity = controller.mainActivity
            ImageLoader.load(activity, url, view, null, false)
        }
    }

    private fun setImageDescription(description: String?) {
        descriptionView?.let {
            TextStyle.setFont(it, FontStyles.regularFont())
            it.text = description
        }
    }

    /**
     * The field's own action runs first. After that, the ON_CLICK event is handled with the event
     * actions collected for the same field.
     */
    private fun onRootClicked(controller: ChatController, field: FormField, v: View) {
        val action = field.action
        controller.onAction(action, field)

        val state = ActionEventStateActions.getEventActions(field)
        controller.handleActionEvent(FieldActionEvent.ON_CLICK_EVENT, state)
    }
}
