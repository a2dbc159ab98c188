/*
 * Renders a form field's text as a centered chat list item without an avatar, colored through a
 * palette chosen by the message's palette id. create builds the ChatMessage, resolves the palette
 * and color provider, appends the view to the parent and links it back to the field. The
 * constructor applies all styling at once.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import palettes.getPaletteFor
import chat.ChatMessage
import chat.ChatSender
import colors.ColorProvider
import colors.ColorProviderFactory
import com.gardafen.members.sdk.data.TextStyle
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.chat.ChatMessageItem
import theme.ColorRole
import app.resources.Dimens
import app.typography.FieldRenderer
import app.ui.FontStyles

@SuppressLint("ViewConstructor")
class FieldTextView(
    context: Context,
    override val chatMessage: ChatMessage,
    override val viewField: FormField,
    private val colorManager: ColorProvider
) : AppCompatTextView(context), ChatMessageItem {
    init {
        applyTextStyle()
    }

    /**
     * Builds LinearLayout params with full width and wrapped height. Top and bottom both use
     * textMarginVertical, so the spacing above and below is equal.
     */
    private fun applyMargins() {
        val params =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )

        val sideMargin = context.resources.getDimension(Dimens.textMarginHorizontal).toInt()
        val topMargin = context.resources.getDimension(Dimens.textMarginVertical).toInt()

        params.marginStart = sideMargin
        params.marginEnd = sideMargin
        params.topMargin = topMargin
        params.bottomMargin = topMargin

        layoutParams = params
    }

    /**
     * Both textAlignment and gravity are centered: one places each line, the other places the text
     * block inside the view.
     */
    private fun applyTextStyle() {
        text = viewField.text
        setTextColor(colorManager.getColor(ColorRole.TEXT))
        textAlignment = View.TEXT_ALIGNMENT_CENTER
        TextStyle.setFont(this, FontStyles.regularFont())
        gravity = Gravity.CENTER

        applyMargins()
    }

    // Text view should not have an avatar
    override fun setAvatarImage(selectedChatSender: ChatSender?) {}

    /**
     * Also a no-op, so no avatar is drawn whatever file name is passed.
     */
    override fun setAvatarImage(imageFileName: String) {}

    companion object {
        /**
         * Always returns true, and the view is added as the parent's last child.
         */
        fun create(ctx: Context, parent: ViewGroup, field: FormField): Boolean {
            val chatMessage = ChatMessage.Factory.fromField(field)

            // Look up the palette of the message
            val palette = getPaletteFor(chatMessage.paletteId)

            // Get the color provider
            val colorManager = ColorProviderFactory.create(ctx, field, palette)

            val textView = FieldTextView(ctx, chatMessage, field, colorManager)
            FieldRenderer.addToParent(textView, parent, parent.childCount)

            field.view = textView

            return true
        }
    }
}
