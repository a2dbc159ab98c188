/*
 * Shows a chat row announcing a participant, with the field's title and text and an avatar built
 * from a "participant" JSON object in the field data. addParticipantView builds the message from
 * the field and a color manager whose text color comes from the field's "title_color" value. It
 * then creates the view and hands it to the placer. The init block inflates the layout, fills and
 * styles both texts, sets up the avatar, and registers the view as the field's view. The row holds
 * no editable value: refresh and setFieldValue do nothing, and getFieldValue returns null.
 */
package com.gardafen.members.sdk.views.chat

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import app.forms.boxIfValid
import app.ui.ViewUtils
import app.ui.ColorUtils as ColorResolver
import app.ui.FormFieldView as FieldView
import app.ui.FontStyles
import app.ui.getFieldData
import chat.ChatMessage
import chat.ChatSender
import colors.ColorProvider
import colors.ColorSet
import colors.ThemedColorManager
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.TextStyle
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.views.TDTextView
import com.gardafen.members.sdk.views.TdAvatarInitials
import app.typography.FieldRenderer.ViewPlacer as FieldPlacer
import app.resources.Ids
import app.resources.LayoutIds
import theme.ColorRole

class ParticipantJoinView(
    context: Context,
    private val tdField: FormField,
    override val chatMessage: ChatMessage,
    private val colorManager: ColorProvider
) : FrameLayout(context), FieldView, ChatMessageItem {
    private val titleView: TextView
    private val textView: TextView
    /**
     * Null when the inflated layout has no view with that id; every avatar call is then skipped.
     */
    private val avatarView: AvatarView?
    var participant: ChatSender? = null

    override val field get() = tdField

    override val viewField get() = tdField

    init {
        tdField.view = this
        inflate(context, LayoutIds.participantJoin, this)
        titleView = findViewById(Ids.participantJoinTitle)
        textView = findViewById(Ids.participantJoinText)

        (titleView as TDTextView).text = tdField.title
        (textView as TDTextView).text = tdField.text

        // Both texts use the regular font at the small body size, and commit reapplies the same
        // styling.
        TextStyle.setFont(titleView, FontStyles.regularFont().withSmallBodySize(context))
        TextStyle.setFont(textView, FontStyles.regularFont().withSmallBodySize(context))

        textView.setTextColor(colorManager.getColor(ColorRole.TEXT))
        titleView.setTextColor(colorManager.getColor(ColorRole.TEXT))

        avatarView = findViewById(Ids.participantAvatar)

        // participant is set only when the field data has a "participant" object. Otherwise it
        // stays null, and the avatar keeps whatever the layout gives it.
        tdField.getFieldData()
            ?.optJSONObject("participant")
            ?.let { data ->
                participant = ChatSender.Factory.fromJson(data)

                avatarView?.colorManager =
                    TdAvatarInitials.AvatarColorSet.create(
                        context,
                        participant,
                        tdField
                    )
                setAvatarImage(participant)
            }
        tdField.view = this
        // Screen readers read title and text as one string, joined by a period and a line break.
        updateContentDescription()
    }

    private fun updateContentDescription() {
        contentDescription = "${tdField.title}. \n ${tdField.text}"
    }

    override fun refresh() { }

    override fun commit() {
        TextStyle.setFont(titleView, FontStyles.regularFont().withSmallBodySize(context))
        TextStyle.setFont(textView, FontStyles.regularFont().withSmallBodySize(context))
    }

    override fun getBottomMargin() = 0

    override fun getFieldValue() = null

    override fun setFieldValue(value: Any?) { }

    override fun setAvatarImage(sender: ChatSender?) {
        avatarView?.setAvatarImage(sender)
    }

    /**
     * The file name is turned into a drawable id by ViewUtils and shown as the placeholder.
     */
    override fun setAvatarImage(fileName: String) {
        avatarView?.setPlaceholderResource(ViewUtils.getDrawableId(context, fileName))
    }

    /**
     * The palette default wins whenever it resolves. Otherwise TEXT uses titleColor only when
     * boxIfValid accepts it, and every other role uses the parent.
     */
    private class ParticipantColorManager(
        context: Context,
        colorSet: ColorSet,
        private val titleColor: Int
    ) : ThemedColorManager(colorSet, context) {
        override fun getColor(colorName: ColorRole): Int {
            val context = context
            val defaultColor = ColorProvider.DEFAULTS.resolveColor(context, colorName, palette)
            if (defaultColor != null) {
                return defaultColor
            }
            return when (colorName) {
                ColorRole.TEXT -> titleColor.boxIfValid() ?: super.getColor(colorName)
                else -> super.getColor(colorName)
            }
        }
    }

    companion object {
        fun addParticipantView(
            context: Context,
            root: ViewGroup,
            field: FormField,
            index: Int
        ): Boolean {
            val message = ChatMessage.Factory.fromField(field)

            // The raw value is read as a String and resolved by name to a color int.
            val titleColor = FieldUtils.getValue(field, "title_color") as String
            val resolvedTitleColor = ColorResolver.resolveNamedColor(context, titleColor)

            val colorManager = ParticipantColorManager(
                context,
                ColorSet.FACTORY.fromDataObject(context, field),
                resolvedTitleColor
            )
            val fieldView = ParticipantJoinView(context, field, message, colorManager)

            // Padding is applied after placement whatever the placer returned, and the placer's
            // result is what the caller gets.
            val added = FieldPlacer.placeField(context, root, index, fieldView, field)
            FieldPlacer.applyPadding(context, field)
            return added
        }
    }
}
