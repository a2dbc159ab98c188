/*
 * Renders a chat bubble whose text is followed by one separator and one button per action in the
 * message data, and afterwards manages the enabled state of those buttons. bindContent resets the
 * button list, styles the actions container and sets the text. It then appends the action rows and
 * inserts an optional attachment above the text. The buttons live in actionButtons, which every
 * enable/disable method and onMessageUpdated iterates, so calling any of them before bindContent
 * touches an uninitialized lateinit and throws. A click goes first to the listener given to
 * setActionClick, then to the controller as an on-click event.
 */
package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.forms.ActionEventStateActions
import app.ui.DimensionHelper as DensityUtils
import app.forms.StringResources
import app.navigation.FormController as ChatController
import app.ui.FontStyles
import chat.ChatActionData
import chat.ChatMessage
import colors.ColorProvider
import colors.ColorSet
import colors.ThemedColorManager
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.TextStyle
import field.FieldActionEvent
import androidx.core.text.HtmlCompat
import app.resources.ColorRes
import app.resources.Dimens
import app.resources.Ids
import theme.ColorRole

/**
 * Chat message bubble that shows the field text followed by a list of action buttons.
 */
@SuppressLint("ViewConstructor")
class ChatActionsView(
    context: Context,
    field: FormField,
    colorManager: ColorProvider,
    controller: ChatController
) : ChatMessageView(context, field, colorManager, controller) {

    private var fieldTextView: TextView? = null

    /**
     * Filled only by createActionButton, so its order matches the order in which the rows were
     * added to the layout.
     */
    private lateinit var actionButtons: MutableList<ChatActionButtonView>

    /**
     * Returns the same mutable list typed as read-only, not a copy, so it reflects buttons added
     * later.
     */
    val actionButtonsList: List<ChatActionButtonView>
        get() = actionButtons

    /**
     * Optional; while null, a click still sends the controller event but nothing else hears it.
     */
    private var actionClick: ChatActionButtonView.ActionClickListener? = null

    override fun bindContent() {
        // A fresh list on each bind, so button indices and numberOfActions start counting from
        // zero again.
        actionButtons = ArrayList()
        super.bindContent()

        val actionsContainer = findViewById<ViewGroup>(Ids.actionsContainer)
        actionsContainer.visibility = View.VISIBLE
        // Rounded 8dp corners and a 1dp stroke, with stroke and fill taken from the BORDER and
        // BACKGROUND roles of the bubble's colorManager.
        val chatActionsBackground = GradientDrawable().apply {
            cornerRadius = DensityUtils.dpToPx(8).toFloat()
            setStroke(DensityUtils.dpToPx(1), colorManager.getColor(ColorRole.BORDER))
            setColor(colorManager.getColor(ColorRole.BACKGROUND))
        }
        actionsContainer.background = chatActionsBackground

        fieldTextView = findViewById(Ids.fieldText)
        fieldTextView?.apply {
            // The HTML flag is read from the field's params, and flags 0 selects HtmlCompat's
            // legacy parsing mode; without the flag the raw text is shown as-is.
            text = if (field.params.contains("TDFieldOptionHTML")) {
                HtmlCompat.fromHtml(field.text, 0)
            } else {
                field.text
            }
            setTextColor(colorManager.getColor(ColorRole.TEXT))
        }

        TextStyle.setFont(fieldTextView, FontStyles.regularFont())

        // Auto-response messages drop the timestamp and the space under the avatar.
        if (field.params.contains("TDFieldOptionMessagingAutoResponse")) {
            tvTimestamp?.visibility = View.GONE
            findViewById<View>(Ids.messagingBubbleAvatarRoot).let { avatarRoot ->
                val params = avatarRoot.layoutParams as ViewGroup.MarginLayoutParams
                params.bottomMargin = 0
                // The params are reassigned because mutating the margin alone does not request a
                // new layout.
                avatarRoot.layoutParams = params
            }
        }

        // Order matters: the rows are appended after the text first, then the attachment is
        // inserted at index 0, which leaves the stack as attachment, text, then separator and
        // button pairs.
        buildActions()
        addAttachmentView()
    }

    private fun buildActions() {
        val actionsData = chatMessage.data.actionsData
        actionsData?.forEach { actionData ->
            addActionRow(actionData)
        }
        // Stays 0 when the message has no actionsData.
        numberOfActions = actionButtonsList.size
    }

    /**
     * Each row is a separator followed by its button, appended to the parent of the text view, so
     * rows appear in the same order as actionsData.
     */
    private fun addActionRow(actionData: ChatActionData) {
        val separator = createSeparator()
        val button = createActionButton(actionData)

        // Add to the parent layout
        (fieldTextView?.parent as ViewGroup).apply {
            addView(separator)
            addView(button)
        }
    }

    private fun createSeparator(): View =
        View(context, null).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                resources.getDimensionPixelSize(Dimens.separatorHeight)
            )
            setBackgroundColor(colorManager.getColor(ColorRole.SEPARATOR))
        }

    private fun createActionButton(actionData: ChatActionData): ChatActionButtonView {
        val actionColorManager = createActionColorManager(context, actionData)
        // The index is 1-based: the first button sees an empty list and gets 1, and it is added to
        // the list only after construction (in also), so the next one gets 2.
        return ChatActionButtonView(
            context = context,
            index = actionButtonsList.size + 1,
            actionData = actionData,
            colorManager = actionColorManager,
            listener = ChatActionButtonView.ActionClickListener { action ->
                actionClick?.onActionClick(action)
                // Every button sends the same ON_CLICK event with the field's event actions. The
                // clicked action itself reaches only actionClick.
                controller.handleActionEvent(
                    FieldActionEvent.ON_CLICK_EVENT,
                    ActionEventStateActions.getEventActions(field)
                )
            }
        ).also { actionButtons.add(it) }
    }

    /**
     * The optional colors from the action data are parsed only when present and passed as null
     * otherwise. The error text color always comes from resources.
     */
    private fun createActionColorManager(context: Context, actionData: ChatActionData) =
        ChatActionButtonView.ButtonColorManager(
            context,
            ColorSet.FACTORY.fromDataObject(context, field),
            actionData.actionTextColor?.let {
                StringResources.parseColor(it, context)
            },
            ContextCompat.getColor(context, ColorRes.errorText),
            actionData.textColor?.let {
                StringResources.parseColor(it, context)
            }
        )

    /**
     * Only the first attachment is considered. Type "preview" gives an image view and "document"
     * gives a document view, while any other type, a null list or an empty list adds nothing.
     */
    private fun addAttachmentView() {
        val attachmentDatas = chatMessage.attachmentData

        var attachmentView: View? = null
        if (attachmentDatas != null && attachmentDatas.isNotEmpty()) {
            val firstAttachment = attachmentDatas[0]
            attachmentView = if (firstAttachment.type == "preview") {
                AttachmentImageView(context, null)
            } else if (firstAttachment.type == "document") {
                AttachmentDocumentView(context, null)
            } else {
                null
            }
        }

        // The check also rejects a null view, so binding and insertion happen only for a created
        // ChatItemView.
        if (attachmentView is ChatItemView) {
            attachmentView.bind(
                field,
                chatMessage,
                isUserMessage,
                controller,
                colorManager
            )
            fieldTextView?.parent?.run {
                (this as? ViewGroup)?.addView(attachmentView, 0)
            }
        }
    }

    /**
     * Reapplies the regular font to the text and to each button's label after the parent's commit.
     */
    override fun commit() {
        super.commit()
        fieldTextView?.let { TextStyle.setFont(it, FontStyles.regularFont()) }
        actionButtonsList.forEach { actionButton ->
            TextStyle.setFont(actionButton.textView, FontStyles.regularFont())
        }
    }

    /**
     * Disables only buttons whose action data has shouldDisableAction set to true. A missing
     * action, data or key leaves the button as it is, and nothing is re-enabled.
     */
    fun disableFlaggedActions() {
        val actionsToDisable = actionButtonsList.filter {
            val action = it.chatActionData.action
            return@filter action?.data?.optBoolean("shouldDisableAction") == true
        }

        actionsToDisable.forEach { actionButton ->
            actionButton.setActionEnabled(false)
        }
    }

    fun disableAllActions() {
        setAllActionsEnabled(false)
    }

    /**
     * A button whose action is null has a null type, which a String array never contains, so it is
     * always disabled. Matching buttons are left untouched, not re-enabled.
     */
    fun disableActionsExceptTypes(safeActionTypes: Array<String>) {
        val actionsToDisable = actionButtonsList.filter {
            val action = it.chatActionData.action
            return@filter !safeActionTypes.contains(action?.type)
        }
        actionsToDisable.forEach { actionButton ->
            actionButton.setActionEnabled(false)
        }
    }

    fun enableAllActions() = setAllActionsEnabled(true)

    fun setActionClick(actionClick: ChatActionButtonView.ActionClickListener) {
        this.actionClick = actionClick
    }

    private fun setAllActionsEnabled(enabled: Boolean) {
        actionButtonsList.forEach { actionButton ->
            actionButton.setActionEnabled(enabled)
        }
    }

    /**
     * Only enabled states change: no buttons are added or removed, and a null actionsData leaves
     * everything as it was.
     */
    fun onMessageUpdated(newMessage: ChatMessage) {
        val actionsData = newMessage.data.actionsData
        actionsData?.let(::updateActionsEnabled)
    }

    /**
     * Each incoming action is compared with every button. A null isEnabled counts as enabled. If
     * several actions match one button, the last match wins, and unmatched buttons keep their
     * state.
     */
    private fun updateActionsEnabled(actionsData: List<ChatActionData>) {
        actionsData.forEach { chatAction ->
            actionButtonsList.forEach { buttonView ->
                if (isSameAction(chatAction, buttonView)) {
                    buttonView.setActionEnabled(chatAction.isEnabled ?: true)
                }
            }
        }
    }

    /**
     * For example, action text "Yes" with value "/confirm" matches a button labelled "Yes, please"
     * whose tag Action has value "confirm": the label contains "Yes" and both values strip to
     * "confirm". Blank or missing text on either side never matches. Two missing values compare
     * equal.
     */
    private fun isSameAction(
        chatAction: ChatActionData,
        buttonView: ChatActionButtonView
    ): Boolean {
        val chatActionText = chatAction.actionText?.takeIf { it.isNotBlank() } ?: return false
        val chatActionValue =
            chatAction.action?.value?.takeIf { it.isNotBlank() }?.stripLeadingSlash()

        val actionText = buttonView.textView.text?.takeIf { it.isNotBlank() } ?: return false
        // Any tag that is not a Pair leaves the button's action value null.
        val actionDataFromView = buttonView.tag as? Pair<*, *>
        val actionFromView = actionDataFromView?.first as Action?
        val actionValue = actionFromView?.value?.takeIf { it.isNotBlank() }?.stripLeadingSlash()

        return actionText.contains(chatActionText) && (actionValue == chatActionValue)
    }

    /**
     * Strips only one slash, so "//x" becomes "/x".
     */
    private fun String.stripLeadingSlash(): String {
        return if (this.startsWith("/")) {
            this.substring(1)
        } else {
            this
        }
    }

    /**
     * The palette defaults are tried first, and the constructor colors apply only when they give
     * null. BORDER and SEPARATOR share borderColor, TEXT uses overrideColor, and every other role
     * falls back to the parent.
     */
    class ActionColorManager(
        context: Context,
        colorSet: ColorSet,
        private val borderColor: Int,
        private val backgroundColor: Int,
        private val overrideColor: Int
    ) : ThemedColorManager(colorSet, context) {

        override fun getColor(colorName: ColorRole): Int {
            return ColorProvider.DEFAULTS.resolveColor(context, colorName, palette) ?: when (colorName) {
                ColorRole.BORDER -> borderColor
                ColorRole.BACKGROUND -> backgroundColor
                ColorRole.TEXT -> overrideColor
                ColorRole.SEPARATOR -> borderColor
                else -> super.getColor(colorName)
            }
        }
    }

    companion object
}
