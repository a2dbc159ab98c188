/*
 * Shows one message inbox entry as a MessageRow; the superclass receives whether the row's message
 * is empty as its last argument. Depending on forceVisible, inflateContent loads either the
 * empty-row layout or the message-row layout. bindAll then styles the labels and, only for a real
 * message, binds the avatar or initials, the unread indicator, the click handler and the thread
 * info. It finally binds the row's position and resizes the separator after it. AvatarColors is a
 * ColorProvider that returns color strings for avatar and new-message roles, taking them from a
 * palette when it is usable and from the given fallback strings otherwise.
 */
package com.gardafen.members.sdk.views.rows

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import colors.ColorProvider
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.views.RowSeparator
import com.gardafen.members.sdk.views.TdAvatarInitials
import com.gardafen.members.sdk.views.WebImageView
import app.resources.Dimens
import app.resources.Drawables
import app.resources.Ids
import app.resources.LayoutIds
import app.rows.ListItem
import rowdata.MessageInboxTableRowData
import app.screens.RowAdapter
import palettes.isUsable
import theme.ColorRole
import palette.Palette
import app.ui.ColorUtils as ColorResolver
import app.ui.FontStyles

@SuppressLint("ViewConstructor")
class MessageInboxRow(
    context: MainActivity,
    val tableRowData: MessageInboxTableRowData,
    listViewController: RowAdapter, layout: LinearLayout?, index: Int
) : MessageRow(context, tableRowData, listViewController, layout, index, tableRowData.tdMessageV2.isEmpty()) {

    /* Setup */
    /**
     * Sets the height of the separator that follows this row.
     */
    private fun adjustRowHeight(l: RowAdapter?) {
        // The separator index is the stored row position plus one, or the second-to-last child of
        // the adapter's row layouts when no position is stored. Position 3 targets child 4, and
        // ten children with no position target child 8. Any child that is not a RowSeparator is
        // left alone.
        val myRow = (rowItem as MessageInboxTableRowData).rowPosition
        val root = l?.rowLayouts
        if (root != null) {
            val aboveRow = if (myRow == null) (root.childCount - 2) else myRow + 1
            val separator = root.getChildAt(aboveRow)
            if (separator is RowSeparator) {
                // The separator gets full width and the fixed separator height.
                val layoutParams = LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, context.resources
                        .getDimensionPixelSize(Dimens.row_separator_height)
                )
                separator.layoutParams = layoutParams
            }
        }
    }

    override fun styleNameLabel(rowData: ListItem?): TextView {
        val text = super.styleNameLabel(rowData)
        // The empty-row label wraps its content and is black in a bold header-size font; message
        // rows use the bold font at the inbox row text size.
        if (forceVisible) {
            text.layoutParams.width = LayoutParams.WRAP_CONTENT
            text.layoutParams.height = LayoutParams.WRAP_CONTENT
            text.setTextColor(Color.BLACK)

            com.gardafen.members.sdk.data.TextStyle.setFont(
                text,
                FontStyles.boldFont().withHeaderSize(context)
            )
        } else {
            com.gardafen.members.sdk.data.TextStyle.setFont(
                text, FontStyles.boldFont()
                    .fontWithSize(context, Dimens.inbox_row_text_size)
            )
        }

        return text
    }

    override fun bindSubLabel(rowData: ListItem) {
        super.bindSubLabel(rowData)
        // In the empty row the sub label is forced visible with its text in the regular medium
        // body font. Otherwise the sub label stays as the superclass bound it, and the name label
        // gets the bold inbox font again.
        if (forceVisible) {
            subLabelView.text = rowData.subLabel
            subLabelView.visibility = View.VISIBLE

            com.gardafen.members.sdk.data.TextStyle.setFont(
                subLabelView, FontStyles.regularFont()
                    .withMediumBodySize(context)
            )
        } else {
            com.gardafen.members.sdk.data.TextStyle.setFont(
                nameLabelView,
                FontStyles.boldFont().fontWithSize(
                    context,
                    Dimens.inbox_row_text_size
                )
            )
        }
    }

    /**
     * Binds the row at its stored position when the data has one.
     */
    override fun bindLayout(l: RowAdapter?, o: ListItem?, position: Int, ll: LinearLayout?) {
        // A stored rowPosition places the row there through bindRowAt; without one, the superclass
        // binds it at the adapter position.
        val myRow = (o as MessageInboxTableRowData).rowPosition
        if (myRow == null) {
            super.bindLayout(l, o, position, ll)
        } else {
            bindRowAt(l, o, position, ll, myRow, true)
        }
    }

    /**
     * The read state comes straight from the message's viewed flag and drives the new-message
     * indicator.
     */
    override fun isViewed(): Boolean {
            val itemData = rowItem as MessageInboxTableRowData
            return itemData.tdMessageV2.viewed
        }

    /* Load the appropriate view. */
    @SuppressLint("InflateParams")
    override fun inflateContent() {
        // Inflation passes a null parent, so the content is added as a plain child of this row
        // below.
        val li = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        contentView = if (forceVisible) {
            li.inflate(LayoutIds.message_inbox_empty_row, null)
        } else {
            val root = li.inflate(LayoutIds.message_inbox_row, null)

            // Message rows take the pressed and selected state of this row, so touch feedback
            // covers the inflated content.
            root?.isDuplicateParentStateEnabled = true
            root
        }

        addView(contentView)
    }

    /* Bind all the basic row type stuff to the row */
    override fun bindAll() {
        // The labels are styled in both modes, and the avatar, indicator, click and thread
        // bindings run only for real messages, since the empty-row layout is inflated for
        // forceVisible.
        styleNameLabel(rowItem)
        bindSubLabel(rowItem)
        bindRightLabel(rowItem)
        if (!forceVisible) {
            setupRow(adapter, rowItem, this)

            // The local copy lets the type check smart-cast rowItem for the avatar and indicator
            // bindings.
            val itemData = rowItem
            if (itemData is MessageInboxTableRowData) {
                bindAvatarImage(itemData)
                bindNewMessageIcon(itemData)
            }

            bindClickHandler(adapter, rowItem, position)
            bindThreadInfo(rowItem)
        }

        // Position binding and separator sizing run in both modes and come last, after the content
        // is bound.
        bindLayout(adapter, rowItem, position, layout)
        adjustRowHeight(adapter)
    }

    /**
     * Loads the provider's avatar. If there is no avatar URL, or the image load calls back,
     * the provider's initials are shown instead.
     */
    private fun bindAvatarImage(rowData: MessageInboxTableRowData) {
        val avatarImageView: WebImageView = findViewById(Ids.common_row_chat_image)
        val initials: TdAvatarInitials = findViewById(Ids.common_row_chat_image_initials)

        val avatarUrl = rowData.tdMessageV2.avatarUrl
        // The literal string "null" counts as no avatar, just like a blank URL.
        if (avatarUrl.isBlank() || (avatarUrl == "null")) {
            Companion.bindInitials(avatarImageView, initials, rowData, this)
        } else {
            // The lambda runs when the image load calls back and switches the row to initials; the
            // final argument is passed as false.
            avatarImageView.loadImage(avatarUrl, {
                Companion.showInitials(
                    avatarImageView,
                    initials,
                    rowData,
                    this
                )
            }, false
            )
        }
    }

    /**
     * Shows the new message indicator, tinted with the row's new message color, when the
     * message has not been viewed yet; hides it otherwise.
     *
     * @param rowData MessageInboxTableRowData that the row data resides in.
     */
    private fun bindNewMessageIcon(rowData: MessageInboxTableRowData) {
        val icon: ImageView = findViewById(Ids.new_message_icon)
        icon.setImageResource(Drawables.new_message_indicator)

        // INVISIBLE keeps the indicator's space, so read and unread rows line up the same.
        if (isViewed()) {
            icon.visibility = View.INVISIBLE
        } else {
            // The tint comes from the row's color manager under the NEW_MESSAGE role and is
            // resolved as a named color.
            val colorToUse = rowData.colorManager.getColorString(ColorRole.NEW_MESSAGE)

            icon.setColorFilter(
                ColorResolver.resolveNamedColor(context, colorToUse)
            )
            icon.visibility = View.VISIBLE
        }
    }

    companion object {
        /**
         * Called back by the avatar image load; shows the provider's initials.
         *
         * @param tableRowData MessageInboxTableRowData that the row data resides in.
         */
        private fun showInitials(
            avatar: WebImageView,
            participantInitials: TdAvatarInitials,
            tableRowData: MessageInboxTableRowData,
            row: MessageInboxRow
        ) {
            // Forwards unchanged to bindInitials, which is also the path used when there is no
            // URL.
            bindInitials(avatar, participantInitials, tableRowData, row)
        }

        /**
         * Hides the avatar image and shows the provider's initials, colored by the row's
         * color manager.
         */
        private fun bindInitials(
            avatar: WebImageView,
            participantInitials: TdAvatarInitials,
            tableRowData: MessageInboxTableRowData,
            row: MessageInboxRow
        ) {
            // The avatar is hidden rather than removed, so the initials view shows in the same
            // slot.
            avatar.visibility = View.INVISIBLE
            participantInitials.visibility = View.VISIBLE
            val message = tableRowData.tdMessageV2
            val colorManager = tableRowData.colorManager
            val avatarBackground = colorManager.getColorString(ColorRole.AVATAR_BACKGROUND)
            val avatarText = colorManager.getColorString(ColorRole.AVATAR_TEXT)
            val border = colorManager.getColorString(ColorRole.BORDER)

            // The initials come from the provider name, with background, text and border colors
            // taken from the color manager's roles.
            participantInitials.bindAvatar(
                message.providerName, avatarBackground, avatarText,
                border
            )
            com.gardafen.members.sdk.data.TextStyle.setFont(
                participantInitials, FontStyles.regularFont()
                    .fontWithSize(row.context, Dimens.avatar_initials_text_size)
            )
        }
    }

    class AvatarColors(
        private val palette: Palette,
        private val newMessageColor: String?,
        private val avatarColor: String,
        private val avatarTextColor: String
    ) : ColorProvider {

        /**
         * Every role returns ColorProvider.DEFAULT here; only the string form of the colors is
         * resolved.
         */
        override fun getColor(colorName: ColorRole): Int {
            return ColorProvider.DEFAULT
        }

        override fun getColorString(colorName: ColorRole): String {
            // Roles other than the three avatar and message roles return this empty string.
            // NEW_MESSAGE also returns it when the palette is unusable and no new-message color
            // was given.
            var colorString = ""
            when (colorName) {
                ColorRole.AVATAR_BACKGROUND
                -> {
                    // A usable palette takes precedence over the constructor's fallback color for
                    // each handled role.
                    colorString = if (palette.isUsable()) {
                        palette.colorString(ColorRole.AVATAR_BACKGROUND)
                    } else {
                        avatarColor
                    }
                }

                ColorRole.AVATAR_TEXT -> {
                    colorString = if (palette.isUsable()) {
                        palette.colorString(ColorRole.AVATAR_TEXT)
                    } else {
                        avatarTextColor
                    }
                }

                ColorRole.NEW_MESSAGE -> {
                    colorString = if (palette.isUsable()) {
                        palette.colorString(ColorRole.NEW_MESSAGE)
                    } else {
                        newMessageColor ?: colorString
                    }
                }

                else -> {}
            }

            return colorString
        }
    }
}
