/*
 * Runs a chat room screen. It builds message bubbles from screen data and from server responses,
 * keeps one bubble for each message id, and adds an automatic reply after the member's latest
 * message. Messages reach insertUniqueMessage along three paths: fields present when the screen
 * loads, action responses handled in onRequestCompleted (including older pages requested through
 * ReversePagination), and socket pushes that start a fetch whose result LiveMessageCallback
 * handles. While the room is shown, it restyles the shared navigation bar with a subtitle and
 * tinted arrows, and it restores the bar on exit or hide. onScreenLoaded must run before
 * onScreenEntered, because it creates the layout listener that onScreenEntered registers.
 */
package app.screens

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.children
import androidx.core.view.iterator
import colors.ColorProvider
import colors.ColorSet
import colors.ThemedColorManager as PaletteColorProvider
import com.gardafen.members.sdk.SdkCore as GardafenSdk
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.PhotoData
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.data.TextStyle
import com.gardafen.members.sdk.utils.AttachmentPicker
import com.gardafen.members.sdk.utils.FieldUtils as DataUtils
import com.gardafen.members.sdk.utils.JsonLists as JsonConverter
import com.gardafen.members.sdk.utils.ActionJsonUtils as ModelParser
import com.gardafen.members.sdk.utils.PhotoStreams
import app.screens.PhotoUploadScreen as MessageRoomPhotoModalScreen
import com.gardafen.members.sdk.views.ChatHeaderView
import com.gardafen.members.sdk.views.MessageComposerView
import com.gardafen.members.sdk.views.TDImageButton
import com.gardafen.members.sdk.views.TDTextView
import com.gardafen.members.sdk.views.UnreadMessageView
import com.gardafen.members.sdk.views.chat.ChatActionsView as ActionMessagingBubble
import com.gardafen.members.sdk.views.chat.AnimatedMessagingBubble
import com.gardafen.members.sdk.views.chat.ChatLabelView as ChatDateView
import com.gardafen.members.sdk.views.chat.ChatMessageItem as MessagingBubble
import com.gardafen.members.sdk.views.chat.ParticipantJoinView
import com.gardafen.members.sdk.views.chat.SendButton
import field.FieldActionEvent as FieldEvent
import extensions.consumePendingFocusReset
import extensions.hasPendingFocusReset
import app.forms.AccessibilityActions
import app.forms.JsonArrayUtils
import extensions.resetAccessibilityFocus
import extensions.restoreAccessibility
import app.forms.toFields
import app.ui.ColorUtils
import app.ui.getFieldData as fieldData
import app.ui.isKeyboardVisible
import app.ui.TdLog
import app.ui.collectViews as relatedViews
import app.ui.FontStyles.messageSubtitleFont as subtitleFont
import analytics.UpdateSource as ActivityParam
import analytics.ScreenEvent as ActivityType
import app.screens.LiveMessagingListener
import live.LiveMessageFetchTask
import live.LiveMessagingCallback
import live.LiveMessagingManager
import live.LiveMessagingSubscription
import chat.ChatMessage
import messaging.MessagingConfiguration
import chat.ChatSender as Participant
import app.navigation.ScreenNavigator as NavigationController
import app.navigation.FormController as ScreenController
import app.navigation.ScreenNavigator
import app.api.ApiError
import app.api.ApiManager as ApiResponse
import app.api.ApiRequest as UrlRequest
import org.json.JSONArray
import org.json.JSONObject
import app.pagination.PaginationListener
import app.pagination.ReversePagination
import app.pagination.ChatDateHelper as MessageDateHeaders
import app.resources.Colors
import app.resources.Dimens
import app.resources.Drawables
import app.resources.Ids
import app.json.JsonDeserializer
import app.json.JsonDeserializerRegistry
import socket.SocketMessage
import app.fieldstate.StateHandler as StateHandlersProvider
import app.fieldstate.PropertyApplier as ViewsStateHandlersProvider
import theme.ColorRole as ColorName
import palette.Palette
import java.util.HashMap
import java.util.Stack

open class MessageRoomScreen : ClosableChatScreen(), PhotoStreams.Listener,
    PaginationListener<JSONObject?> {

    /**
     * Last parsed room configuration. It sets the composer state and feeds
     * createPickerConfiguration. While it is null, the picker gets its all-true default.
     */
    private var configuration: MessagingConfiguration? = null
    /**
     * Room participants, looked up by id to attach a sender to each message and to find the Member
     * and SystemUser entries. It is filled from screen data and grows when participant-join views
     * are added.
     */
    private val participants: MutableList<Participant> = ArrayList()
    /**
     * Created once on first entry. It starts below view and slides in when the user scrolls up
     * away from the bottom.
     */
    private var scrollDownButton: TDImageButton? = null
    /**
     * Field of the automatic reply currently shown, or null. At most one exists, because
     * addAutoResponseMessage checks this field before adding.
     */
    private var autoResponseField: FormField? = null
    /**
     * Disclaimer text used for the automatic reply. It is set from screen data and replaced by
     * non-empty disclaimers in responses.
     */
    private var autoResponseText: String? = null
    /**
     * When true, back navigation closes the follow-up through the parent navigator instead of a
     * normal pop.
     */
    private var isFollowUp = false
    /**
     * Set once the unread marker has been inserted, so later calls to scrollToFirstUnread take the
     * scroll branch instead of adding another marker.
     */
    private var unreadScrollPending = false
    /**
     * Action that LiveMessageFetchTask runs after a socket push. It is loaded when the
     * subscription is made.
     */
    private var websocketRefreshAction: Action? = null
    private var subtitleView: TDTextView? = null
    /**
     * Footer layout listener built together with the scroll-down button. It is registered while
     * the screen is entered and removed on exit or deactivation.
     */
    private var reverseObserverLayout: ViewTreeObserver.OnGlobalLayoutListener? = null
    /**
     * Assigned in onScreenLoaded. Reading it before then throws, because it is lateinit.
     */
    private lateinit var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener
    private val paginationEnabled = true
    /**
     * Compared with message_room_id in socket fetch results. While it is null, no pushed result is
     * applied.
     */
    protected var roomId: Int? = null
    /**
     * Non-null while subscribed. Its presence keeps subscribeToLiveMessages from subscribing
     * twice.
     */
    private var liveMessagingClient: LiveMessagingSubscription? = null
    /**
     * Separates the first entry from later entries. The first entry wires bubbles, the button and
     * pagination; later entries only reattach the pagination scroll listener.
     */
    protected var isInitialized = false
    /**
     * Bubbles in the order they were registered. The list is used to find messages by id, to check
     * the last message for the automatic reply, and to collect action buttons for state handlers.
     */
    protected val messageBubbles: MutableList<MessagingBubble> = ArrayList()
    /**
     * Category chosen through selectCategory. It is sent once as message_type_cd with the next
     * message and then cleared.
     */
    private var messageTypeCode: String? = null
    /**
     * Cleared by a MessageRoomScreen that enters on top of this one, so onHidden leaves the shared
     * navigation bar styled.
     */
    private var resetNavigationBarOnHide = true
    /**
     * Present only when the screen data holds a pagination object. Every call on it is skipped
     * otherwise.
     */
    private var paginationController: ReversePagination? = null
    /**
     * True from a load-more request until its page arrives or an action error occurs. It blocks
     * overlapping page requests and sends the next messages response to handlePageLoaded.
     */
    private var isLoadingPage = false

    /**
     * Shows a localized error only for unsupported file types. Every other failure reason is
     * ignored.
     */
    private fun onAttachmentError(reason: AttachmentPicker.Failure.Reason) {
        when (reason) {
            AttachmentPicker.Failure.Reason.UNSUPPORTED_FILE_TYPE ->
                mainActivity?.showErrorMessage(GardafenSdk.sdkHelper.getLocalizedString("Unsupported file type"))
            else -> {
            }
        }
    }

    private fun setupPagination() {
        // Without a pagination object, paginationController stays null and no older pages can be
        // requested.
        val pagination = DataUtils.getValue(screen, "pagination")
        if (pagination is JSONObject) {
            val controller = ReversePagination(pageView, this, contentLayout, mainActivity)
            controller.resetPageData(pagination)
            paginationController = controller
        }
    }

    private fun styleContainers() {
        (contentLayout as LinearLayout).gravity = Gravity.BOTTOM
        contentLayout.setPadding(0, mainActivity.resources.getDimensionPixelSize(Dimens.messaging_top_padding), 0, 0)
        contentLayout.setBackgroundColor(screenColors.getColor(ColorName.BACKGROUND))
        footerLayer.setPadding(0, 0, 0, 0)
    }

    private fun setupScrollDownButton() {
        // Repeated calls reuse the existing button and its footer listener.
        if (scrollDownButton != null) {
            return
        }
        val button = TDImageButton(mainActivity)
        button.setImageResource(Drawables.ic_scroll_down)
        button.setOnClickListener { scrollToBottom() }
        (containerView() as? ViewGroup)?.addView(button)
        val params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            mainActivity.getDimensionPixels(Dimens.scroll_down_button_height)
        )
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        params.bottomMargin = scrollDownButtonBottomMargin()
        params.marginEnd = mainActivity.getDimensionPixels(Dimens.scroll_down_button_margin)
        button.layoutParams = params
        // The starting offset is twice the bottom margin, so the button begins below view.
        // updateScrollDownButton later animates translationY to 0 to reveal it.
        button.translationY = (scrollDownButtonBottomMargin() * 2).toFloat()
        button.background = ContextCompat.getDrawable(mainActivity, Drawables.bg_scroll_down)
        button.backgroundTintList = ColorStateList.valueOf(screenColors.getColor(ColorName.FAST_SCROLL))
        button.contentDescription = GardafenSdk.sdkHelper.getLocalizedString("Scroll down")
        // The button is kept out of accessibility; its focusability is switched by
        // updateScrollDownButton instead.
        button.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        scrollDownButton = button
        // Keeps the button above the footer when the footer changes height
        reverseObserverLayout = ViewTreeObserver.OnGlobalLayoutListener {
            // The margin is the footer height plus a fixed gap, so when the footer grows by 40 px
            // the button is raised by 40 px on the next layout. Layout params are reassigned only
            // when they differ, because each reassignment requests another layout.
            val view = scrollDownButton
            if (view != null && (view.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin != scrollDownButtonBottomMargin()) {
                val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.bottomMargin = scrollDownButtonBottomMargin()
                view.layoutParams = layoutParams
            }
        }
    }

    private fun fetchMessages() {
        // Sends the screen's fetch_action, if any, through the normal action path. The response is
        // handled by onRequestCompleted.
        val action = fetchAction()
        if (action != null) {
            onAction(action, null)
        }
    }

    /**
     * Adds requested_dates and message_id from the given JSON to a newly parsed fetch action. A
     * missing message_id becomes 0 through optInt, and the result is null when the screen has no
     * fetch action.
     */
    private fun buildFetchActionWithDates(json: JSONObject): Action? {
        val action = fetchAction()
        if (action != null) {
            val requestedDates = json.optJSONArray("requested_dates")
            val messageId = json.optInt("message_id")
            action.data.put("requested_dates", requestedDates)
            action.data.put("message_id", messageId)
        }
        return action
    }

    private fun openPhotoModal(photo: PhotoData?) {
        // Returns silently when no screen named MessageRoomPhotoModal exists. This screen becomes
        // the photo listener, so onPhotoUploaded receives the upload result.
        val screen = GardafenSdk.analytics.getScreenByName("MessageRoomPhotoModal") ?: return
        screen.data["photo_data"] = photo
        screen.data["photo_modal_action_data"] = this
        val modal = MessageRoomPhotoModalScreen()
        modal.screen = screen
        modal.photoUuid = photo?.uuid
        modal.photoListener = this
        val rootNavigation = mainActivity.rootNavigator
        val presented = rootNavigation.modalScreen
        // When a modal is already presented and has its own navigator, the photo modal is stacked
        // on that navigator; otherwise the root navigator shows it.
        if (presented != null) {
            val presentedNavigation = presented.navigator
            if (presentedNavigation != null) {
                presentedNavigation.showModalScreen(modal, null)
                return
            }
        }
        rootNavigation.showModalScreen(modal, null)
    }

    private fun updateNavigationBar(activityType: ActivityType, params: HashMap<ActivityParam, Any>?) {
        // Only push and pop transitions that carry params restyle the bar. Coming from another
        // MessageRoomScreen, the bar is already styled, so only the title and subtitle change, and
        // the source screen is told not to reset the bar when it hides.
        if (isNavigationTransition(activityType) && params != null) {
            val fromController = params[ActivityParam.FROM_CONTROLLER] as? MessageRoomScreen
            if (fromController != null) {
                fromController.resetNavigationBarOnHide = false
                updateTitle()
            } else {
                setupNavigationBar()
            }
            tintNavigationArrows()
        }
    }

    private fun removeAutoResponse() {
        // Removes the automatic reply by field name and clears the reference, so a new reply can
        // be added later.
        val field = autoResponseField
        if (field != null) {
            removeField(field.name)
            autoResponseField = null
        }
    }

    private fun tintNavigationArrows() {
        val color = navigationColors.getColor(ColorName.ARROW)
        navigator.backButton.setColorFilter(color)
        navigator.closeButton.setColorFilter(color)
    }

    private fun applyOwnMessageType(bubble: MessagingBubble) {
        // Records the own message's field type as the bubble type, which createAutoResponseField
        // reads for the automatic reply.
        setMessageBubbleType(bubble.viewField.type)
    }

    private fun extractData(json: JSONObject): JSONObject? {
        return json.optJSONObject("data")
    }

    private fun addAutoResponseMessage() {
        // The reply is appended at the end of contentLayout (index -1) at most once. It gets the
        // system participant's avatar when one exists.
        if (autoResponseField == null) {
            val field = createAutoResponseField()
            addFieldView(contentLayout, -1, field)
            autoResponseField = field
            val view = field.view
            if (view is MessagingBubble) {
                view.setAvatarImage(autoResponseParticipant(view))
            }
        }
    }

    private fun resetNavigationBar() {
        // Restores the shared bar to its defaults and removes the subtitle view this screen added,
        // so the next screen starts from a plain bar.
        val navigation = navigator
        navigation.restoreDefaults()
        navigation.backButton.isEnabled = true
        navigation.logoImage.visibility = View.VISIBLE
        val titleBar = navigation.titleBar
        subtitleView?.text = ""
        titleBar.removeView(titleBar.findViewById(Ids.navigation_subtitle))
        subtitleView = null
    }

    private fun createPickerConfiguration(): AttachmentPicker.PickerConfiguration {
        TdLog.debug(this, "Create configuration ")
        val config = configuration
        // The configuration supplies camera, photo library and allowed file types, with the third
        // flag always true. With no configuration the picker gets true, true, true and null file
        // types.
        val pickerConfiguration = if (config == null) {
            null
        } else {
            AttachmentPicker.PickerConfiguration(
                config.isCameraAllowed,
                config.isPhotoLibraryAllowed,
                true,
                config.allowedFileTypes
            )
        }
        return pickerConfiguration ?: AttachmentPicker.PickerConfiguration(true, true, true, null)
    }

    private fun refreshMessageScreens(controllers: Stack<ScreenController>) {
        // Refreshes each MessagesScreen in the stack; other controllers are skipped.
        for (controller in controllers) {
            if (controller is MessagesScreen) {
                controller.refresh()
            }
        }
    }

    private fun setupSubtitle(layout: ViewGroup) {
        // On first use, a subtitle goes below the title and centered. A view already in the bar
        // with the subtitle id is reused, for example one left by another room screen. Text and
        // color are refreshed on every call.
        if (subtitleView == null) {
            layout.layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            val subtitleId = Ids.navigation_subtitle
            var view = layout.findViewById<TDTextView>(subtitleId)
            if (view == null) {
                view = TDTextView(mainActivity, null)
                view.id = subtitleId
                val params = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                params.addRule(RelativeLayout.BELOW, Ids.navigation_title)
                params.bottomMargin = mainActivity.resources.getDimensionPixelSize(Dimens.navigation_subtitle_margin)
                params.addRule(RelativeLayout.CENTER_HORIZONTAL)
                view.layoutParams = params
                layout.addView(view)
            }
            subtitleView = view
        }
        val view = subtitleView
        if (view != null) {
            view.text = DataUtils.getValue(screen, "subtitle") as String?
            view.setTextColor(navigationColors.getColor(ColorName.TEXT))
        }
    }

    private fun sendAttachment(attachmentId: String?, description: String?) {
        // The description becomes the message body, so an attachment is sent as a normal message
        // request with attachment_id added.
        navRequest.params["attachment_id"] = attachmentId
        prepareMessageRequest(description)
        sendRequest()
    }

    private fun disableMessage(messageId: Int) {
        // Only action bubbles are disabled, through the overridable hook. An id of -1, used when a
        // response omits the key, matches only a bubble whose id is -1.
        val bubble = messageBubbles.firstOrNull { it.chatMessage.messageId == messageId }
        if (bubble != null && bubble is ActionMessagingBubble) {
            disableBubbleActions(bubble)
        }
    }

    private fun disableOtherBubbles(param: String, exceptMessageId: Int?) {
        // Disables every action bubble that carries the option, except the one with
        // exceptMessageId. When the exception is null because the message is not shown yet, all of
        // them are disabled.
        for (bubble in messageBubbles) {
            if (bubble !is ActionMessagingBubble) {
                continue
            }
            val contains = bubble.viewField.params.contains(param)
            val isSameMessage = exceptMessageId != null && bubble.chatMessage.messageId == exceptMessageId
            if (contains && !isSameMessage) {
                bubble.disableAllActions()
            }
        }
    }

    private fun enableMessage(messageId: Int) {
        // Counterpart of disableMessage. It enables actions directly instead of going through an
        // overridable hook.
        val bubble = messageBubbles.firstOrNull { it.chatMessage.messageId == messageId }
        if (bubble != null && bubble is ActionMessagingBubble) {
            bubble.enableAllActions()
        }
    }

    private fun updateTitle(): NavigationController? {
        // Returns null when there is no navigator. The changed flag is computed before the title
        // is set: moving from room A to room B marks it changed, while re-entering room A does
        // not.
        val navigation = navigator ?: return null
        val titleChanged = navigation.titleText.text != screen.title
        navigation.setTitle(screen.title, navigationColors.getColorString(ColorName.TEXT))
        navigation.setTitleChanged(titleChanged)
        setupSubtitle(navigation.titleBar)
        return navigation
    }

    private fun focusMessageDelayed(messageView: View) {
        // Used for the first unread message and for the last child after scrolling. Focus moves
        // 300 ms after the call, not immediately.
        contentLayout.postDelayed({ AccessibilityActions.focus(messageView) }, 300L)
    }

    private fun setupNavigationBar() {
        // Hides the logo and the bar's bottom line and hides the title bar from accessibility. In
        // follow-up mode, the back button also closes the follow-up instead of popping.
        titleView?.visibility = View.GONE
        navigator.clearRightButtons()
        val navigation = navigator
        navigation.logoImage.visibility = View.GONE
        navigation.bottomLine.layoutParams.height = 0
        AccessibilityActions.hide(navigation.titleBar)
        if (isFollowUp) {
            navigation.backButton.setOnClickListener { closeFollowUp() }
        }
        val backButton = navigation.backButton
        backButton.setImageResource(Drawables.ic_back)
        (backButton.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
            backButton.context.resources.getDimensionPixelSize(Dimens.back_button_top_margin)
        updateTitle()
    }

    private fun createAutoResponseField(): FormField {
        // The automatic reply is a synthetic field named autoResponseField. It is typed like own
        // messages, tagged with the option that autoResponseParticipant checks, styled with the
        // systemMessage palette, and sent by the system participant or the built-in fallback.
        val field = FormField()
        field.name = "autoResponseField"
        field.title = autoResponseText
        field.text = field.title
        field.type = getMessageBubbleType()
        field.params.add("TDFieldOptionMessagingAutoResponse")
        var fieldData = field.fieldData()
        // Creates field_data when the field has none, so the palette id has a place to be stored.
        if (fieldData == null) {
            fieldData = JSONObject()
            field.data["field_data"] = fieldData
        }
        fieldData.put("paletteId", "systemMessage")
        field.data["participant"] = systemParticipant() ?: Participant.AUTO_RESPONSE_PARTICIPANT
        return field
    }

    // Scrolls to the bottom whenever the keyboard is shown or hidden
    private fun createGlobalLayoutListener() {
        globalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            // Keyboard state is captured when the listener is built. Each layout compares against
            // it, so scrolling happens once per show or hide, not on every layout.
            private var keyboardVisible = isKeyboardVisible(mainActivity)

            override fun onGlobalLayout() {
                val visible = isKeyboardVisible(mainActivity)
                if (visible != keyboardVisible) {
                    scrollToBottom()
                    keyboardVisible = visible
                }
            }
        }
    }

    private fun fetchAction(): Action? {
        // Returns null when the screen data has no fetch_action object.
        val value = DataUtils.getValue(screen, "fetch_action")
        return if (value is JSONObject) ModelParser.parseAction(value) else null
    }

    private fun isMemberMessage(bubble: MessagingBubble): Boolean {
        // A member message is an own message not marked as a system message. The automatic reply
        // is shown only after such a message.
        return isOwnMessage(bubble) && !bubble.viewField.params.contains("TDFieldOptionMessagingSystem")
    }

    private fun participantFor(bubble: MessagingBubble): Participant? {
        // Null when the sender id is not among the participants, for example before a join view
        // has added them.
        return participants.firstOrNull { it.id == bubble.chatMessage.participantId }
    }

    private fun scrollDownButtonBottomMargin(): Int {
        // Example: a 16 px gap over a 120 px footer gives 136 px, which keeps the button above the
        // footer.
        return mainActivity.getDimensionPixels(Dimens.scroll_down_button_margin) + footerLayer.height
    }

    private fun updateAutoResponseText(text: String) {
        // Nothing happens when the text is unchanged. Otherwise the old reply is removed, and a
        // new one is appended without scrolling, but only if the last message is the member's.
        if (autoResponseText == text) {
            return
        }
        removeAutoResponse()
        autoResponseText = text
        if (messageBubbles.isNotEmpty() && isMemberMessage(messageBubbles.last())) {
            configureAutoResponseMessage(false)
        }
    }

    private fun systemParticipant(): Participant? {
        // First participant typed SystemUser. It becomes the sender of the automatic reply.
        return participants.firstOrNull { it.type == "SystemUser" }
    }

    private fun updateBubble(bubble: MessagingBubble, message: ChatMessage) {
        // Only action bubbles react when an already shown message is received again; other bubble
        // types keep their content.
        if (bubble is ActionMessagingBubble) {
            bubble.onMessageUpdated(message)
        }
    }

    private fun autoResponseParticipant(bubble: MessagingBubble): Participant? {
        // Returns the system participant only for the automatic reply bubble; any other bubble
        // gets null.
        val system = participants.firstOrNull { it.type == "SystemUser" }
        return if (system != null && bubble.viewField.params.contains("TDFieldOptionMessagingAutoResponse")) system else null
    }

    private fun updateFooterFields(fields: List<FormField>) {
        // Removes every footer child except the composer, then adds the new footer fields. Fields
        // flagged TDFieldOptionIgnore are skipped.
        val iterator = footerLayer.iterator()
        while (iterator.hasNext()) {
            if (iterator.next() !is MessageComposerView) {
                iterator.remove()
            }
        }
        fields.filter { it.params?.contains("TDFieldOptionIgnore") != true }
            .forEach { addFieldView(footerLayer, null, it) }
    }

    private fun tintColor(): Int {
        val value = DataUtils.getValue(screen, "tint_color")
        // A JSON value goes through the registered String deserializer. If none is registered, the
        // error is logged and, since a JSONObject is not a String, the default tint is used. A
        // string value is resolved as a named color.
        val colorString: String? = if (value is JSONObject) {
            val registry = JsonDeserializerRegistry
            val deserializerResult = runCatching {
                registry.jsonDeserializableMap[String::class] as JsonDeserializer<String>?
                    ?: throw IllegalStateException(
                        "No [" + JsonDeserializer::class.simpleName + "] found for class " + String::class +
                            ". It should be added manually to " + JsonDeserializerRegistry::class.qualifiedName +
                            ".jsonDeserializableMap"
                    )
            }
            deserializerResult.exceptionOrNull()?.let { TdLog.error(registry, it.message) }
            deserializerResult.getOrNull()?.fromJsonOrNull(value) ?: value as? String
        } else {
            value as? String
        }
        return if (colorString == null) 0xFF005C95.toInt() else ColorUtils.resolveNamedColor(mainActivity, colorString)
    }

    private fun handleAutoResponse(json: JSONObject) {
        // Only a non-empty disclaimer replaces the reply text. optString yields an empty string
        // for a missing key, so an absent disclaimer leaves the current reply unchanged.
        val data = extractData(json)
        if (data != null) {
            val disclaimer = data.optString("auto_response_disclaimer")
            if (disclaimer != null) {
                val nonEmpty = if (disclaimer.isNotEmpty()) disclaimer else null
                if (nonEmpty != null) {
                    updateAutoResponseText(nonEmpty)
                }
            }
        }
    }

    private fun applyConfiguration(config: MessagingConfiguration) {
        // Writing permission enables the composer, and isInputHidden removes it from the layout.
        composerView.isEnabled = config.isWritingAllowed
        composerView.visibility = if (config.isInputHidden) View.GONE else View.VISIBLE
    }

    private fun handleConfiguration(json: JSONObject) {
        val data = extractData(json)
        var config: MessagingConfiguration? = null
        if (data != null) {
            val configJson = data.optJSONObject("configuration")
            if (configJson != null) {
                val parsed = MessagingConfiguration.fromJsonOrNull(configJson)
                if (parsed != null) {
                    applyConfiguration(parsed)
                    config = parsed
                }
            }
        }
        // Kept as it was whenever a response has no parseable configuration. Composer state applied
        // by an earlier configuration is left as it was.
        configuration = config ?: configuration
    }

    private fun handlePagination(json: JSONObject) {
        // Merges pagination info from a pushed response into the controller, when pagination is
        // set up.
        val data = extractData(json)
        if (data != null) {
            val pagination = data.optJSONObject("pagination")
            if (pagination != null) {
                paginationController?.mergePaginationData(pagination)
            }
        }
    }

    private fun handlePageLoaded(json: JSONObject) {
        // Handles one page of older messages: it updates the paging state, parses the messages,
        // and inserts them at the top in response order. getJSONArray throws if messages is
        // missing, but onRequestCompleted calls this only when the array exists.
        paginationController?.onPageLoaded(json.optJSONObject("pagination"))
        val messages = json.getJSONArray("messages")
        val fields = ArrayList<FormField>()
        for (i in 0 until messages.length()) {
            val field = ModelParser.parseFormField(messages.getJSONObject(i), null, false, screen, null)
            fields.add(field)
        }
        // Example: with a height of 3000 and scrollY of 200 the distance is 2800. If the content
        // grows to 4500, the view scrolls to 1700, so the same messages stay in view.
        val distanceFromBottom = contentLayout.height - pageView.scrollY
        insertUniqueMessages(fields, true)
        // Keeps the visible messages in place after older ones are added above them
        contentLayout.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                view: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                // The listener removes itself, so the restore runs on the first layout change
                // only.
                view.removeOnLayoutChangeListener(this)
                pageView.scrollTo(0, view.height - distanceFromBottom)
            }
        })
        isLoadingPage = false
    }

    private fun addHeaderSpacer() {
        // The header spacer is added only while contentLayout is empty, which is before any
        // message view exists.
        if (contentLayout.childCount == 0) {
            val view: TextView = ChatHeaderView(mainActivity)
            view.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                mainActivity.resources.getDimensionPixelSize(Dimens.messaging_header_height)
            )
            contentLayout.addView(view, 0)
        }
    }

    private fun scrollToFirstUnread(scroll: Boolean) {
        // The marker goes before the first unread bubble, or before its date label when one
        // directly precedes it, so the date stays with the unread messages. The scroll is posted
        // so the marker has been laid out before its bottom is read.
        val firstUnread = messageBubbles.firstOrNull { it.chatMessage.data.isFirstUnread }
        if (firstUnread is View && !unreadScrollPending) {
            var indexForUnreadMessageView = contentLayout.indexOfChild(firstUnread)
            // getChildAt returns null for index -1, so a bubble in the first row simply skips the
            // adjustment.
            if (contentLayout.getChildAt(indexForUnreadMessageView - 1) is ChatDateView) {
                indexForUnreadMessageView--
            }
            addFieldView(contentLayout, indexForUnreadMessageView, UnreadMessageView.createField())
            unreadScrollPending = true
            mainActivity.mainHandler.post {
                val unreadMarker = contentLayout.getChildAt(indexForUnreadMessageView)
                pageView.smoothScrollTo(0, unreadMarker.bottom)
                focusMessageDelayed(firstUnread)
            }
        } else if (scroll) {
            scrollToBottom()
            focusLastMessage()
        }
    }

    private fun updateScrollDownButton(hide: Boolean) {
        // Hiding moves the button down by its height plus the bottom margin and fades it out;
        // showing returns it to 0 and full alpha. Focusability changes only when the animation
        // ends, after a 100 ms delay plus the short system duration.
        val duration = mainActivity.resources.getInteger(android.R.integer.config_shortAnimTime)
        val button = scrollDownButton
        if (button != null) {
            val translation = if (hide) (button.height + scrollDownButtonBottomMargin()).toFloat() else 0.0f
            button.animate()
                ?.translationY(translation)
                ?.alpha(if (!hide) 1.0f else 0.0f)
                ?.setDuration(duration.toLong())
                ?.setStartDelay(100L)
                ?.withEndAction { button.isFocusable = !hide }
        }
    }

    private fun augmentFieldWithParticipant(field: FormField, message: ChatMessage = ChatMessage.fromField(field)) {
        // Sets the participant only when the sender id is known; otherwise the field keeps
        // whatever participant it already had.
        val participant = participants.firstOrNull { it.id == message.participantId }
        if (participant != null) {
            field.data["participant"] = participant
        }
    }

    private fun augmentFieldsWithParticipants(fields: List<FormField>) {
        for (field in fields) {
            augmentFieldWithParticipant(field)
        }
    }

    private fun insertUniqueMessages(fields: List<FormField>, atTop: Boolean = false) {
        // At the top, message i goes to index i, so the batch keeps its order above the existing
        // content; other batches are appended. Date delimiters are then recomputed, and only
        // appended batches scroll to the bottom.
        if (!atTop) {
            for (field in fields) {
                insertUniqueMessage(field)
            }
        } else {
            fields.forEachIndexed { index, field -> insertUniqueMessage(field, index) }
        }
        MessageDateHeaders.updateDelimiters(this, contentLayout)
        messageShowFinalTasks(!atTop)
    }

    private fun closeFollowUp() {
        // Dismisses the modal through the parent navigator and pops, then refreshes message lists
        // left in the parent stack.
        navigator.parentNavigator.dismissModal()
        navigator.parentNavigator.popScreen(true, true, null)
        refreshMessageScreens(navigator.parentNavigator.screenStack)
    }

    private fun isOwnMessage(bubble: MessagingBubble): Boolean {
        // Uses a non short-circuit or: a message counts as own if its sender is the Member
        // participant or if it is right-aligned.
        val memberId = participants.firstOrNull { it.type == "Member" }?.id
        val isRight = bubble.viewField.params.contains("TDFieldOptionRight")
        return (bubble.chatMessage.participantId == memberId) or isRight
    }

    private fun isNavigationTransition(activityType: ActivityType): Boolean {
        return activityType == ActivityType.PUSH_SCREEN || activityType == ActivityType.POP_SCREEN
    }

    private fun isPreviousControllerMessageRoom(): Boolean {
        // True only when the stack holds at least two screens and the one below the top is a
        // message room; with a single screen it is false.
        val controllers = navigator.screenStack
        val lastIndex = controllers.lastIndex
        return (if (lastIndex >= 1) navigator.screenStack[lastIndex - 1] else null) is MessageRoomScreen
    }

    private fun messageShowFinalTasks(scroll: Boolean = true) {
        // Adds the automatic reply after the member's last message, then shows the unread marker
        // or scrolls to the bottom.
        if (messageBubbles.isNotEmpty() && isMemberMessage(messageBubbles.last())) {
            configureAutoResponseMessage(scroll)
        }
        scrollToFirstUnread(scroll)
    }

    private fun loadConfiguration() {
        // A JSONObject value goes through the registered JSONObject deserializer; without one the
        // error is logged and the object itself is used. Any other value gives null, and the
        // configuration is then replaced even by null, unlike handleConfiguration.
        val value = DataUtils.getValue(screen, "configuration")
        val isJson = value is JSONObject
        val configJson: JSONObject? = if (value is JSONObject) {
            val registry = JsonDeserializerRegistry
            val deserializerResult = runCatching {
                registry.jsonDeserializableMap[JSONObject::class] as JsonDeserializer<JSONObject>?
                    ?: throw IllegalStateException(
                        "No [" + JsonDeserializer::class.simpleName + "] found for class " + JSONObject::class +
                            ". It should be added manually to " + JsonDeserializerRegistry::class.qualifiedName +
                            ".jsonDeserializableMap"
                    )
            }
            deserializerResult.exceptionOrNull()?.let { TdLog.error(registry, it.message) }
            deserializerResult.getOrNull()?.fromJsonOrNull(value) ?: (if (!isJson) null else value)
        } else {
            if (!isJson) null else value as JSONObject
        }
        var config: MessagingConfiguration? = null
        if (configJson != null) {
            val parsed = MessagingConfiguration.fromJsonOrNull(configJson)
            if (parsed != null) {
                applyConfiguration(parsed)
                config = parsed
            }
        }
        configuration = config
    }

    private fun readScreenData() {
        // Reads the disclaimer, the follow-up flag, the participants and the room id. Values of an
        // unexpected type leave the defaults in place.
        val disclaimer = DataUtils.getValue(screen, "auto_response_disclaimer")
        if (disclaimer is String) {
            autoResponseText = disclaimer
        }
        val followUp = DataUtils.getValue(screen, "is_follow_up")
        if (followUp is Boolean) {
            isFollowUp = followUp
        }
        val participantsJson = DataUtils.getValue(screen, "participants") as JSONArray?
        if (participantsJson != null) {
            for (index in 0 until participantsJson.length()) {
                val participantJson = participantsJson.getJSONObject(index)
                participants.add(Participant.fromJson(participantJson))
            }
        }
        val messageRoomId = DataUtils.getValue(screen, "room_id")
        if (messageRoomId is Int) {
            roomId = messageRoomId
        }
    }

    private fun configureMessagingBubble(bubble: MessagingBubble, index: Int = -1) {
        // Registers a bubble once per message id. It posts the appear animation to the main
        // handler, wires action buttons, and adds the bubble at the given index or at the end;
        // that index is the same one used for the view in contentLayout.
        val existing = messageBubbles.firstOrNull { bubble.chatMessage.messageId == it.chatMessage.messageId }
        if (existing == null) {
            mainActivity.mainHandler.post {
                if (bubble is AnimatedMessagingBubble) {
                    bubble.animateAppearance()
                }
            }
            if (bubble is ActionMessagingBubble) {
                bubble.setActionClick { button ->
                    val action = button.action
                    if (action != null) {
                        // Runs the action first, then applies the button's click event states.
                        onMessageActionClick(action, bubble)
                        handleActionEvent(FieldEvent.ON_CLICK_EVENT, button.actionEventStates)
                    }
                }
            }
            if (index != -1) {
                messageBubbles.add(index, bubble)
            } else {
                messageBubbles.add(bubble)
            }
        }
    }

    private fun loadWebsocketRefreshAction() {
        // Leaves any earlier refresh action in place when the screen has none.
        val value = DataUtils.getValue(screen, "websocket_refresh_action")
        if (value is JSONObject) {
            websocketRefreshAction = ModelParser.parseAction(value)
        }
    }

    fun selectCategory(categoryName: String) {
        // The chosen category goes out with the next message. The composer is shown and the
        // ask_question field is hidden.
        messageTypeCode = categoryName
        composerView.visibility = View.VISIBLE
        val view = fieldViews.entries.firstOrNull { it.key == "ask_question" }?.value
        view?.visibility = View.GONE
    }

    override fun onLoadMore(params: JSONObject?) {
        // Ignored while a page is loading. The load-more params are merged into the data of
        // fetch_pagination_action, and nothing happens when the screen has no such action.
        if (isLoadingPage) {
            return
        }
        val value = DataUtils.getValue(screen, "fetch_pagination_action")
        if (value is JSONObject) {
            val footerAction = ModelParser.parseAction(value)
            JsonArrayUtils.merge(footerAction.data, params ?: JSONObject())
            onAction(footerAction, null)
            isLoadingPage = true
        }
    }

    fun fetchWithRequestedDates(responseJSON: JSONObject) {
        // Does nothing when the screen has no fetch action.
        val action = buildFetchActionWithDates(responseJSON)
        if (action != null) {
            onAction(action, null)
        }
    }

    override fun onScreenEntered(activityType: ActivityType, params: HashMap<ActivityParam, Any>?) {
        // Subscribes and restyles the bar on every entry. The bubbles, button and pagination are
        // wired only on the first entry.
        super.onScreenEntered(activityType, params)
        subscribeToLiveMessages()
        updateNavigationBar(activityType, params)
        if (!isInitialized) {
            configureExistingBubbles()
            setupScrollDownButton()
            if (isPaginationEnabled()) {
                setupPagination()
            }
            isInitialized = true
        } else {
            paginationController?.attachScrollListener()
        }
        // Listeners are removed before being added, so repeated entries never register one twice.
        containerView().viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
        containerView().viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
        val footerListener = reverseObserverLayout
        if (footerListener != null) {
            footerLayer.viewTreeObserver.removeOnGlobalLayoutListener(footerListener)
            footerLayer.viewTreeObserver.addOnGlobalLayoutListener(footerListener)
        }
        // Messages are fetched again when returning from a MessageRoomChildScreen.
        if (params?.get(ActivityParam.FROM_CONTROLLER) is MessageRoomChildScreen) {
            fetchMessages()
        }
    }

    override fun createStateHandlersProvider(): StateHandlersProvider {
        // The lambda rebuilds the view set on each call, so bubbles and fields added later are
        // included.
        val viewsProvider = {
            val actionButtons = messageBubbles
                .filterIsInstance<ActionMessagingBubble>()
                .flatMap { it.actionButtonsList }
            val fieldViews = screen.fields.flatMap { it.relatedViews() }
            (actionButtons + fieldViews + containerView() + navigator.titleBar).toSet()
        }
        return ViewsStateHandlersProvider(viewsProvider, createDefaultStateHandlersProvider())
    }

    override fun onDeactivated() {
        super.onDeactivated()
        // Stops keyboard and footer listening while inactive; onScreenEntered registers them
        // again.
        containerView().viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
        val footerListener = reverseObserverLayout
        if (footerListener != null) {
            footerLayer.viewTreeObserver.removeOnGlobalLayoutListener(footerListener)
        }
        navigator.titleBar.restoreAccessibility()
    }

    override fun createFooterColors(palette: Palette): ColorProvider {
        val colorSet = ColorSet.fromDataObject(mainActivity, palette = palette)
        return FooterColors(colorSet, mainActivity)
    }

    override fun onScreenExited() {
        // When a room lies below in the stack, the styled bar is kept and only the arrows are
        // retinted; otherwise the title, subtitle and bar defaults return. Listeners, pagination
        // scrolling and the live subscription are released before the parent class runs.
        if (!isPreviousControllerMessageRoom()) {
            titleView?.visibility = View.VISIBLE
            removeSubtitle()
            resetNavigationBar()
        } else {
            tintNavigationArrows()
        }
        containerView().viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
        val footerListener = reverseObserverLayout
        if (footerListener != null) {
            footerLayer.viewTreeObserver.removeOnGlobalLayoutListener(footerListener)
        }
        paginationController?.detachScrollListener()
        navigator.titleBar.restoreAccessibility()
        unsubscribeFromLiveMessages()
        super.onScreenExited()
    }

    override fun prepareMessageRequest(body: String?) {
        super.prepareMessageRequest(body)
        // Adds the body and every create_message_params entry. A pending category code is added
        // once and then cleared.
        navRequest.params["body"] = body
        val createMessageParams = DataUtils.getValue(screen, "create_message_params")
        if (createMessageParams is JSONObject) {
            navRequest.params.putAll(JsonConverter.toMap(createMessageParams))
        }
        val typeCode = messageTypeCode
        if (typeCode != null) {
            navRequest.params["message_type_cd"] = typeCode
            messageTypeCode = null
        }
    }

    override fun createNavigationColors(palette: Palette): ColorProvider {
        val colorSet = ColorSet.fromDataObject(mainActivity, palette = palette)
        // Navigation arrows fall back to the tint color when the palette has none.
        return NavigationColors(colorSet, mainActivity, tintColor())
    }

    protected fun removeSubtitle() {
        navigator.titleBar.removeView(subtitleView)
    }

    override fun createScreenColors(palette: Palette): ColorProvider {
        val colorSet = ColorSet.fromDataObject(mainActivity, palette = palette)
        // Active and fast-scroll colors fall back to the tint color when the palette has none.
        return ScreenColors(colorSet, mainActivity, tintColor())
    }

    protected open fun disableBubbleActions(bubble: ActionMessagingBubble) {
        // Overridable hook used by disableMessage; disableOtherBubbles calls disableAllActions
        // directly.
        bubble.disableAllActions()
    }

    override fun setupComposer() {
        super.setupComposer()
        val composer = composerView
        // Input visibility comes from is_input_hidden. When that value is absent or unreadable,
        // the composer's current visibility stands.
        val inputHiddenValue = DataUtils.getValue(screen, "is_input_hidden")
        val isInputHidden: Boolean? = if (inputHiddenValue is JSONObject) {
            val registry = JsonDeserializerRegistry
            val deserializerResult = runCatching {
                registry.jsonDeserializableMap[Boolean::class] as JsonDeserializer<Boolean>?
                    ?: throw IllegalStateException(
                        "No [" + JsonDeserializer::class.simpleName + "] found for class " + Boolean::class +
                            ". It should be added manually to " + JsonDeserializerRegistry::class.qualifiedName +
                            ".jsonDeserializableMap"
                    )
            }
            deserializerResult.exceptionOrNull()?.let { TdLog.error(registry, it.message) }
            deserializerResult.getOrNull()?.fromJsonOrNull(inputHiddenValue) ?: inputHiddenValue as? Boolean
        } else {
            inputHiddenValue as? Boolean
        }
        val hidden = isInputHidden ?: (composer.visibility == View.GONE)
        composer.visibility = if (!hidden) View.VISIBLE else View.GONE
        composer.setEditTextTextColor(footerColors.getColor(ColorName.TEXT_INPUT))
        composer.setEditTextStrokeColor(footerColors.getColor(ColorName.TEXT_INPUT_OUTLINE))
        composer.setEditTextBackgroundColor(footerColors.getColor(ColorName.BACKGROUND))
        composer.setSeparatorBackgroundColor(footerColors.getColor(ColorName.SEPARATOR))
        val attachmentIcon: Drawable? = ResourcesCompat.getDrawable(composer.resources, Drawables.ic_attachment, null)
        // The attachment icon uses the active color when enabled and the disabled color otherwise.
        val states = arrayOf(intArrayOf(android.R.attr.state_enabled), intArrayOf(-android.R.attr.state_enabled))
        val colors = IntArray(2)
        colors[0] = screenColors.getColor(ColorName.ACTIVE)
        colors[1] = screenColors.getColor(ColorName.DISABLED)
        val tint = ColorStateList(states, colors)
        attachmentIcon?.setTintList(tint)
        // The picker configuration is built at each pick, so it follows the latest room
        // configuration.
        composer.setupAttachment(
            { photo -> openPhotoModal(photo) },
            { reason -> onAttachmentError(reason) },
            attachmentIcon,
            { createPickerConfiguration() }
        )
        val activeColor = screenColors.getColor(ColorName.ACTIVE)
        val disabledColor = screenColors.getColor(ColorName.DISABLED)
        composer.setCustomSubmitButton(SendButton(mainActivity, activeColor, disabledColor))
    }

    protected fun updateHeader(title: String, subtitle: String) {
        // Makes sure a subtitle view exists before the texts are set.
        setupSubtitle(navigator.titleBar)
        navigator.titleText.text = title
        subtitleView?.text = subtitle
    }

    override fun sendMessage(text: String?) {
        // Blank or null text is dropped before any announcement or request.
        if (text.isNullOrBlank()) {
            return
        }
        composerView.announceForAccessibility(GardafenSdk.sdkHelper.getLocalizedString("Sending message"))
        super.sendMessage(text)
    }

    protected fun focusLastMessage() {
        // The last child may be the automatic reply rather than a message.
        val view = contentLayout.children.lastOrNull()
        if (view != null) {
            focusMessageDelayed(view)
        }
    }

    protected open fun addMemberParams() {
        // Adds the signed-in member id only when a session exists.
        GardafenSdk.currentSession?.let { member ->
            navRequest.params["logged_in_member_id"] = member.memberID
        }
    }

    protected open fun subscribeToLiveMessages() {
        // Subscribes once and loads the refresh action at the same time.
        if (liveMessagingClient == null) {
            val subscription = LiveMessagingSubscription(LiveMessagingHandler())
            LiveMessagingManager.subscribe(subscription)
            liveMessagingClient = subscription
            loadWebsocketRefreshAction()
        }
    }

    protected fun unsubscribeFromLiveMessages() {
        val subscription = liveMessagingClient
        if (subscription != null) {
            LiveMessagingManager.unsubscribe(subscription)
        }
        liveMessagingClient = null
    }

    protected open fun onMessageActionClick(action: Action, messagingBubbleText: ActionMessagingBubble) {
        // Overridable; by default a bubble action runs as a normal screen action.
        onAction(action, null)
    }

    override fun onActionError(error: ApiError?) {
        super.onActionError(error)
        // A failed page request cancels the pending load, so onLoadMore can try again.
        if (isLoadingPage) {
            paginationController?.cancelLoading()
            isLoadingPage = false
        }
    }

    override fun onRequestCompleted(response: ApiResponse?) {
        super.onRequestCompleted(response)
        val json = response?.json ?: return
        TdLog.debug(this, "Action success ")
        resetUrlRequest()
        // A response to a page request that carries messages is treated as a page.
        if (isLoadingPage && json.optJSONArray("messages") != null) {
            handlePageLoaded(json)
        } else {
            // Otherwise the message sits under message or is the whole response. A
            // messageRoomBubble is inserted and may disable and then enable other messages by id;
            // configuration and disclaimer are read in this branch only.
            val message = json.optJSONObject("message") ?: json
            if (message.optString("type") == "messageRoomBubble") {
                val field = ModelParser.parseFormField(message, null, false, null, null)
                insertUniqueMessages(listOf(field))
                val fieldData = field.fieldData()
                if (fieldData != null) {
                    disableMessage(fieldData.optInt("disable_message_id", -1))
                    enableMessage(fieldData.optInt("enable_message_id", -1))
                }
            }
            handleConfiguration(json)
            handleAutoResponse(json)
        }
    }

    override fun onScreenLoaded(screen: Screen) {
        // An empty bar color defaults to black.
        if (screen.barColor.isNullOrEmpty()) {
            screen.barColor = "black"
        }
        // Delimiters are removed from the screen data before super builds the views, then rebuilt
        // from those views further down.
        MessageDateHeaders.removeDelimiters(screen)
        // Participants must be read before the fields are tagged with them, and both happen before
        // super.onScreenLoaded runs.
        readScreenData()
        augmentFieldsWithParticipants(screen.fields)
        super.onScreenLoaded(screen)
        addHeaderSpacer()
        styleContainers()
        loadConfiguration()
        MessageDateHeaders.updateDelimiters(this, contentLayout)
        setMessageBubbleType("messageRoomBubble")
        pageView.overScrollMode = View.OVER_SCROLL_NEVER
        pageView.viewTreeObserver.addOnScrollChangedListener {
            val scrollY = pageView.scrollY
            // Hides the button within 150 px of the bottom. A child bottom of 2000, page height of
            // 800 and scroll of 1100 leave 100, so it hides; a scroll of 900 leaves 300 and shows
            // it.
            updateScrollDownButton(pageView.getChildAt(0).bottom - pageView.height - scrollY <= 150)
        }
        // Must run here: onScreenEntered reads the lateinit listener, which throws if it is still
        // unassigned.
        createGlobalLayoutListener()
    }

    protected open fun addMessage(message: FormField, index: Int) {
        addFieldView(contentLayout, index, message)
        val view = message.view
        if (view is MessagingBubble) {
            configureBubbleAvatar(view)
            configureMessagingBubble(view, index)
        }
        val joinView = message.view
        // Join views add their participant once, so later messages from that sender get an avatar.
        if (joinView is ParticipantJoinView) {
            val participant = joinView.participant
            if (participant != null && participants.none { it.id == participant.id }) {
                participants.add(participant)
            }
        }
        // Incoming bubbles, those not aligned right, are announced.
        if (message.type == "messageRoomBubble" && !message.params.contains("TDFieldOptionRight")) {
            contentLayout.announceForAccessibility(GardafenSdk.sdkHelper.getLocalizedString("Response message"))
        }
    }

    override fun close(runnable: Runnable?) {
        // While a focus reset is pending, closing only resets accessibility focus; the next close
        // goes ahead.
        if (screen.hasPendingFocusReset()) {
            consumePendingFocusReset()
        } else {
            super.close(runnable)
        }
    }

    protected fun insertUniqueMessage(message: FormField, index: Int = -1) {
        val chatMessage = ChatMessage.fromField(message)
        val existing = messageBubbles.firstOrNull { it.chatMessage.messageId == chatMessage.messageId }
        // A last-active-link message disables that option on the other bubbles.
        if (message.params.contains("TDFieldOptionMessagingLastActiveLink")) {
            disableOtherBubbles("TDFieldOptionMessagingLastActiveLink", existing?.chatMessage?.messageId)
        }
        // New messages drop the automatic reply before being added; known ids update the existing
        // bubble instead.
        if (existing == null) {
            removeAutoResponse()
            augmentFieldWithParticipant(message, chatMessage)
            addMessage(message, index)
        } else {
            updateBubble(existing, chatMessage)
        }
    }

    override fun onPhotoUploaded(response: JSONObject?) {
        navigator.dismissModal()
        // The uuid becomes the attachment id and the description the body. optString gives an
        // empty string for a missing key, and both are null when the response is null.
        sendAttachment(response?.optString("uuid"), response?.optString("description"))
    }

    override fun canPop(): Boolean {
        // Like close, the first back while a focus reset is pending only resets focus and blocks
        // the pop.
        return if (screen.hasPendingFocusReset()) {
            consumePendingFocusReset()
            false
        } else {
            true
        }
    }

    override fun onBackPressed(): Boolean {
        // In follow-up mode, back closes the follow-up and reports the event as handled.
        return if (isFollowUp) {
            closeFollowUp()
            true
        } else {
            super.onBackPressed()
        }
    }

    protected fun consumePendingFocusReset() {
        // Clears the pending flag and resets accessibility focus on both the content and the title
        // bar.
        screen.consumePendingFocusReset()
        containerView().resetAccessibilityFocus()
        navigator.titleBar.resetAccessibilityFocus()
    }

    override fun applyFonts() {
        super.applyFonts()
        // The title bar is set to wrap content before the subtitle font is applied.
        navigator.titleBar.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        val view = subtitleView
        if (view != null) {
            TextStyle.setFont(view, subtitleFont())
        }
    }

    protected fun clearMessages() {
        // Clears only the lists; bubble views stay in contentLayout.
        messageBubbles.clear()
        participants.clear()
    }

    protected open fun isPaginationEnabled(): Boolean {
        return paginationEnabled
    }

    protected fun resetUrlRequest() {
        navRequest = UrlRequest()
    }

    protected open fun configureAutoResponseMessage(scroll: Boolean = true) {
        // addAutoResponseMessage adds nothing when a reply already exists, so a repeated call only
        // scrolls.
        addAutoResponseMessage()
        if (scroll) {
            scrollToBottom()
        }
    }

    protected fun configureExistingBubbles() {
        // Wires bubbles built before the first entry, in layout order.
        val lastIndex = contentLayout.childCount - 1
        if (lastIndex >= 0) {
            for (i in 0..lastIndex) {
                if (contentLayout.getChildAt(i) is MessagingBubble) {
                    val bubble = contentLayout.getChildAt(i) as MessagingBubble
                    configureBubbleAvatar(bubble)
                    configureMessagingBubble(bubble)
                }
            }
        }
        if (messageBubbles.isNotEmpty() && isMemberMessage(messageBubbles.last())) {
            configureAutoResponseMessage()
        }
        // Repeats the reply check; since the reply already exists at that point, the second pass
        // only scrolls.
        messageShowFinalTasks()
    }

    protected open fun configureBubbleAvatar(bubble: MessagingBubble) {
        // Own messages take the bubble type; others show their sender's avatar, or none when the
        // sender is unknown.
        if (isOwnMessage(bubble)) {
            applyOwnMessageType(bubble)
        } else {
            bubble.setAvatarImage(participantFor(bubble))
        }
    }

    override fun onHidden() {
        // Skips the bar reset when a room screen above has cleared the flag.
        if (resetNavigationBarOnHide) {
            resetNavigationBar()
            removeSubtitle()
        }
        paginationController?.detachScrollListener()
        super.onHidden()
    }

    fun onEnableMessage(responseJSON: JSONObject) {
        // Enables before disabling, so an id named in both ends up disabled. A refetch follows.
        enableMessage(responseJSON.optInt("enable_message_id", -1))
        disableMessage(responseJSON.optInt("disable_message_id", -1))
        val action = fetchAction()
        if (action != null) {
            onAction(action, null)
        }
    }

    override fun adjustsForKeyboard(): Boolean {
        return true
    }

    private inner class LiveMessagingHandler : LiveMessagingListener {

        override fun onError() {
            resetUrlRequest()
            TdLog.error(this, "LiveMessagingListener MSG room onError()")
        }

        override fun onMessageReceived(message: SocketMessage) {
            // Each push starts a fresh request holding the encrypted payload and the member id.
            // The fetch result goes to LiveMessageCallback.
            resetUrlRequest()
            navRequest.params["encrypt_message"] = message.encryptedPayload()
            addMemberParams()
            LiveMessageFetchTask(mainActivity, websocketRefreshAction, navRequest, LiveMessageCallback()).run()
        }
    }

    private inner class LiveMessageCallback : LiveMessagingCallback {

        private fun applyFooterFields(json: JSONObject) {
            // Replaces the footer fields only when data holds a footer_fields array that converts
            // to fields.
            val data = extractData(json)
            if (data != null) {
                val footerFields = data.optJSONArray("footer_fields")
                if (footerFields != null) {
                    val fields = footerFields.toFields(true, screen)
                    if (fields != null) {
                        updateFooterFields(fields)
                    }
                }
            }
        }

        private fun insertMessages(json: JSONObject) {
            // Messages are inserted one at a time, so delimiters and final tasks run after each
            // one.
            val messages = json.getJSONArray("messages")
            for (i in 0 until messages.length()) {
                val field = ModelParser.parseFormField(messages.getJSONObject(i), null, false, screen, null)
                insertUniqueMessages(listOf(field))
            }
        }

        private fun isCurrentRoom(json: JSONObject): Boolean {
            // A missing or -1 id, or a null roomId, means the result is not for this room.
            val messageRoomId = json.optInt("message_room_id", -1).takeIf { it != -1 } ?: return false
            return roomId == messageRoomId
        }

        override fun onSuccess(response: Any) {
            // Results for other rooms are ignored. Pagination is merged before messages are
            // inserted.
            resetUrlRequest()
            if (response is JSONObject) {
                if (isCurrentRoom(response)) {
                    handlePagination(response)
                    insertMessages(response)
                    handleConfiguration(response)
                    applyFooterFields(response)
                    handleAutoResponse(response)
                }
            }
        }

        override fun onFailure(error: ApiError) {
            // Sends failures to onActionError, which also ends a pending page load.
            resetUrlRequest()
            onActionError(error)
        }
    }

    private class NavigationColors(
        colorSet: ColorSet,
        context: Context,
        private val arrowColor: Int
    ) : PaletteColorProvider(colorSet, context) {

        override fun getColorString(colorName: ColorName): String {
            // Palette colors win; otherwise title text is black.
            return ColorProvider.resolveColorString(colorName, palette) ?: when (colorName) {
                ColorName.TEXT -> "black"
                else -> super.getColorString(colorName)
            }
        }

        override fun getColor(colorName: ColorName): Int {
            // Palette colors win; otherwise arrows use the tint given at construction.
            return ColorProvider.resolveColor(context, colorName, palette) ?: when (colorName) {
                ColorName.TEXT -> ContextCompat.getColor(context, Colors.text_primary)
                ColorName.ARROW -> arrowColor
                else -> super.getColor(colorName)
            }
        }
    }

    private class ScreenColors(
        colorSet: ColorSet,
        context: Context,
        private val tintColor: Int
    ) : PaletteColorProvider(colorSet, context) {

        override fun getColor(colorName: ColorName): Int {
            // Palette first; background falls back to white and disabled to the app's disabled
            // color.
            return ColorProvider.resolveColor(context, colorName, palette) ?: when (colorName) {
                ColorName.ACTIVE -> tintColor
                ColorName.DISABLED -> ContextCompat.getColor(context, Colors.disabled)
                ColorName.BACKGROUND -> Color.WHITE
                ColorName.FAST_SCROLL -> tintColor
                else -> super.getColor(colorName)
            }
        }
    }

    private class FooterColors(colorSet: ColorSet, context: Context) : PaletteColorProvider(colorSet, context) {

        override fun getColor(colorName: ColorName): Int {
            // Palette first; input text falls back to black and the footer background to
            // transparent.
            return ColorProvider.resolveColor(context, colorName, palette) ?: when (colorName) {
                ColorName.TEXT_INPUT -> Color.BLACK
                ColorName.TEXT_INPUT_OUTLINE, ColorName.SEPARATOR -> -6842473
                ColorName.BACKGROUND -> Color.TRANSPARENT
                else -> super.getColor(colorName)
            }
        }
    }

    companion object {
        @JvmStatic
        fun isFromMessageRoom(responseJSON: JSONObject): Boolean {
            // True only when from_message_room is 1; optInt returns 0 for a missing key.
            return responseJSON.optInt("from_message_room") == 1
        }
    }
}
