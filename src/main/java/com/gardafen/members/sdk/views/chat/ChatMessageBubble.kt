package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import app.typography.FieldRenderer
import palettes.getPaletteFor
import palettes.paletteName
import chat.ChatMessage
import chat.ChatSender
import colors.ColorProvider
import colors.DefaultColorManagerFactory
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.BubbleView
import com.gardafen.members.sdk.views.TdAvatarInitials
import app.navigation.FormController
import app.ui.DimensionHelper.dpToPx
import app.ui.ViewUtils
import theme.ColorRole
import app.resources.Dimens
import app.ui.formatTimeOfDay

/**
 * Presents a single message within a chat transcript.
 */
@SuppressLint("ViewConstructor")
class ChatMessageBubble(mainActivity: MainActivity, field: FormField, controller: FormController) :
    BubbleView(mainActivity, field, controller),
    ChatMessageItem {

    override lateinit var chatMessage: ChatMessage
        private set

    private lateinit var colorManager: ColorProvider
    private var avatarInitials: TdAvatarInitials? = null

    init {
        // Whatever text the timestamp label holds at construction is reformatted with the
        // timestamp pattern.
        timestampHolder.setTimestamp(formatTimestamp())
    }

    private fun createInitials(sender: ChatSender?): TdAvatarInitials {

        // Create the avatar initials view
        val initials = TdAvatarInitials(context, null)
        avatarInitials = initials
        initials.layoutParams = iconLayoutParams
        initials.colorManager = TdAvatarInitials.AvatarColorSet.create(context, sender, field)
        addView(initials)

        return initials
    }

    override fun initialize() {
        // These lateinit fields must be set before any colour getter or chatMessage is read.
        // Reading them earlier throws UninitializedPropertyAccessException.
        chatMessage = ChatMessage.fromField(field)
        colorManager =
            DefaultColorManagerFactory.createColorManager(context, palette = getPaletteFor(field.paletteName ?: ""))
    }

    override val viewField: FormField get() = this.field

    /**
     * Update the bottom margin of the avatar icon.
     */
    private fun updateIconLayout() {
        iconLayoutParams.bottomMargin = iconMargin
        icon.layoutParams = iconLayoutParams
    }

    private fun showInitials(sender: ChatSender?) {
        (avatarInitials ?: createInitials(sender)).setInitials(sender?.name)
        icon.visibility = View.INVISIBLE
    }

    /**
     * Adds the content's top margin, its measured height and the icon margin, e.g. 8 + 120 + 4 =
     * 132 px. It is only meaningful after the content has been measured.
     */
    override fun getBubbleFrameBottom(): Float =
        (contentLayoutParams.topMargin + contentContainer.measuredHeight + iconMargin).toFloat()

    /**
     * The noColor() sentinel means the theme sets no bubble colour, so the superclass colour is
     * used. The text and timestamp getters below follow the same rule.
     */
    override fun getBubbleColor(): Int =
        colorManager.getColor(ColorRole.BACKGROUND).let { color ->
            if (color == ColorProvider.DEFAULT) {
                // If no value is set for the bubble background color, use super's value
                super.getBubbleColor()
            } else {
                color
            }
        }

    override fun getTextColor(): Int =
        colorManager.getColor(ColorRole.TEXT).let { color ->
            if (color == ColorProvider.DEFAULT) {
                // If no value is set for the text color, use super's value
                super.getTextColor()
            } else {
                color
            }
        }

    override fun getTimestampTextColor(): Int =
        colorManager.getColor(ColorRole.TIMESTAMP).let { color ->
            if (color == ColorProvider.DEFAULT) {
                // If no value is set for the timestamp color, use super's value
                super.getTimestampTextColor()
            } else {
                color
            }
        }

    /**
     * Present the avatar image for the provided chat sender. If an avatar URL exists, the
     * image will be loaded from it. If one does not exist or loading fails, a
     * fallback view will present with the sender's initials.
     */
    override fun setAvatarImage(sender: ChatSender?) {

        // If there's no url, go with initials
        val avatarUrl = sender?.avatarUrl
        // A real null and the literal string "null" are both treated as no URL, so the sender's
        // initials are shown instead.
        if (avatarUrl == null || avatarUrl == "null") {
            showInitials(sender)
        } else {
            // If the image fails to load, the callback falls back to the sender's initials.
            loadAvatarImage(avatarUrl, { showInitials(sender) }, false)
        }
        updateIconLayout()
    }

    // Use when showing a drawable image
    override fun setAvatarImage(fileName: String) {
        icon.imageResourceId = ViewUtils.getDrawableId(context, fileName)
    }

    override fun getTimestampLabelMarginTop(): Int = dpToPx(16)

    override fun getTimestampPattern(): String = "YYYY-MM-dd'T'HH:mm:ssZ"

    // Set Message Timestamp on the Chat Room Items specifically
    private fun setMessageRoomTimestamp(isValidPublicationDate: Boolean) {
        if (isValidPublicationDate) {
            timestampLabel.layoutParams = timestampLayoutParams
        } else {
            // An invalid date hides the label with INVISIBLE, so its space is still reserved.
            timestampLabel.visibility = View.INVISIBLE
        }
    }

    override fun getTimestampLabelMargin(): Int = 0

    override fun getTimestampLabelMarginBottom(): Int = 0

    override fun getTimestampKey(): String = "bubbleTimestamp"

    override fun getTimestampColorKey(): String = "timestampLabelColor"

    /**
     * Retrieve and format a local display string representing the formatted timestamp
     *
     * @return  Message timestamp
     */
    private fun formatTimestamp(): String {
        return formatTimeOfDay(timestampLabel.text.toString(), timestampPattern)
    }

    /**
     * Clears the markup label and applies the same chat-room dimension as both top and bottom
     * margin.
     */
    fun configureForMessageRoom(
        isValidPublicationDate: Boolean = true
    ) {
        setMessageRoomTimestamp(isValidPublicationDate)
        updateMarkupLabel(null)
        rootLayoutParams.topMargin = resources.getDimensionPixelSize(Dimens.chatRoomItemMargin)
        rootLayoutParams.bottomMargin = resources.getDimensionPixelSize(Dimens.chatRoomItemMargin)
        layoutParams = rootLayoutParams
    }

    companion object {
        /**
         * Builds the bubble of a "messageRoomBubble" field and places it in [root]: a message with
         * actions or attachments is a ChatActionsView (text, action buttons, attachment), any
         * other a ChatMessageBubble.
         */
        fun attach(mainActivity: MainActivity, root: ViewGroup, field: FormField, index: Int, controller: FormController): Boolean {
            val data = ChatMessage.fromField(field).data
            if (data.actionsData != null || data.attachmentData != null) {
                val colors = DefaultColorManagerFactory.createColorManager(mainActivity, fieldTextColor = BubbleView.TEXT_COLOR,
                    layoutBackgroundColor = BubbleView.FILL_COLOR, palette = getPaletteFor(field.paletteName ?: ""))
                return FieldRenderer.placeField(mainActivity, root, index, ChatActionsView(mainActivity, field, colors, controller), field)
            }
            val bubble = ChatMessageBubble(mainActivity, field, controller)
            bubble.configureForMessageRoom()
            return FieldRenderer.placeField(mainActivity, root, index, bubble, field)
        }
    }
}
