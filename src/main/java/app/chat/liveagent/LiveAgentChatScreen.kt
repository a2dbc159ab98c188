/*
 * Runs a live-agent chat on top of the message room screen, driven by a LiveAgentDialogController
 * that loadScreen creates. Incoming messages in addMessage feed that controller, may mark the
 * session closed, and set whether the composer is enabled. Request responses in onRequestCompleted
 * do one of three things: replay a held fulfillment action, forward to a health-assistant request,
 * or insert a system service message. Because liveAgentHandler is lateinit, loadScreen must run
 * before any override that reads it. Leaving the screen posts a close-session URL action and then
 * drops the live message subscription.
 */
package app.chat.liveagent

import app.accessibility.ViewAccessibilityBase
import analytics.ScreenEvent
import analytics.UpdateSource
import android.graphics.Color
import android.view.View
import android.widget.RelativeLayout
import androidx.core.view.ViewCompat
import androidx.core.view.children
import app.api.ApiError
import app.api.ApiManager
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.ActionJsonUtils
import com.gardafen.members.sdk.utils.FieldUtils as ScreenDataUtils
import com.gardafen.members.sdk.views.chat.ChatActionsView
import com.gardafen.members.sdk.views.chat.ChatMessageItem
import com.gardafen.members.sdk.SdkCore
import app.forms.hasDeleteOnBackPressedView
import app.json.JsonDeserializer
import app.json.JsonDeserializerRegistry
import org.json.JSONObject
import app.resources.Dimens
import app.resources.Drawables
import app.screens.MessageRoomScreen
import theme.ColorRole
import app.ui.getFieldData
import app.ui.TdLog
import java.util.HashMap

class LiveAgentChatScreen : MessageRoomScreen() {

    private var chatEnded = false
    /**
     * Holds a clicked action whose data carries "fulfillment" while its data goes to the
     * fulfillment URL. It is replayed once, by whichever of onRequestCompleted or onChatReady runs
     * first.
     */
    private var pendingAction: Action? = null
    /**
     * Replaced on every loadScreen call, including from switchScreen. Reading it before the first
     * load throws UninitializedPropertyAccessException.
     */
    private lateinit var liveAgentHandler: LiveAgentDialogController

    private fun applyTitleAndSubtitle(json: JSONObject?) {
        json ?: return
        // The header changes only when both keys are present; a message with just a title leaves
        // it as it was.
        if (json.has("title") && json.has("subtitle")) {
            val title = json.optString("title", "")
            val subtitle = json.optString("subtitle", "")
            updateHeader(title, subtitle)
        }
    }

    private fun onLiveAgentStatusChanged() {
        // Callback from the controller: it subscribes while a live agent is requested and
        // unsubscribes otherwise.
        val isActive = liveAgentHandler.isRequested()
        if (isActive) subscribeToLiveMessages() else unsubscribeFromLiveMessages()
    }

    private fun restrictBubbleActions() {
        // Every ChatActionsView bubble keeps only these three action types; all others are
        // disabled.
        val allowed = arrayOf("webview", "openUrl", "call")
        messageBubbles.filterIsInstance<ChatActionsView>()
            .forEach { it.disableActionsExceptTypes(allowed) }
    }

    private fun dispatchLastBubble() {
        getLastBubble()?.let { disableBubbleActions(it) }
    }

    private fun pauseLastBubble() {
        // Looks only at the final child of contentLayout; if that is not a ChatActionsView,
        // nothing changes.
        val last = contentLayout.children.lastOrNull() as? ChatActionsView
        last?.enableAllActions()
    }

    private fun fadeIn() {
        contentLayout.animate().alpha(1f).setDuration(300L).start()
    }

    private fun fadeOut(onEnd: java.lang.Runnable?) {
        contentLayout.animate().alpha(0f).withEndAction(onEnd).start()
    }

    override fun disableBubbleActions(bubble: ChatActionsView) {
        bubble.disableFlaggedActions()
    }

    override fun onMessageSent(message: String?) {
        resetUrlRequest()
        super.onMessageSent(message)
    }

    private fun getLastBubble(): ChatActionsView? {
        // Takes the second-to-last child, for example index 3 of 5 children. With fewer than two
        // children the index is negative, so getChildAt gives null and callers skip.
        val index = contentLayout.childCount - 2
        return contentLayout.getChildAt(index) as? ChatActionsView
    }

    override fun addMemberParams() {
        super.addMemberParams()
        // Marks every navigation request from this screen with the health-assistant flag.
        navRequest.params["from_health_assistant"] = true
    }

    // Reads a screen value; JSON objects go through the registered deserializer, other values are cast directly.
    private inline fun <reified T : Any> deserializeField(screen: Screen, key: String): T? {
        val value = ScreenDataUtils.getValue(screen, key)
        if (value !is JSONObject) return value as? T
        val registry = JsonDeserializerRegistry
        @Suppress("UNCHECKED_CAST")
        val deserializer = runCatching {
            // The lookup is keyed by T's KClass; a missing entry is logged and the code falls back
            // to a plain cast.
            registry.jsonDeserializableMap[T::class] as JsonDeserializer<T>?
                ?: throw IllegalStateException(
                    "No [${JsonDeserializer::class.simpleName}] found for class ${T::class}. " +
                        "It should be added manually to ${JsonDeserializerRegistry::class.qualifiedName}.jsonDeserializableMap"
                )
        }.onFailure { TdLog.error(registry, it.message) }.getOrNull()
        // If the deserializer returns null, the raw JSONObject is cast, which succeeds only when T
        // is JSONObject, as in setMessageRoomId.
        return deserializer?.fromJsonOrNull(value) ?: value as? T
    }

    private fun sendFulfillmentUrl(inputData: JSONObject) {
        // A "url" action posting the clicked action's data to the screen's log_recommendation_url;
        // the held pendingAction goes out later.
        val action = Action().apply {
            type = "url"
            value = deserializeField(this@LiveAgentChatScreen.screen, "log_recommendation_url")
            data = inputData
        }
        onAction(action, null)
    }

    private fun closeChatSession() {
        val action = Action().apply {
            type = "url"
            value = deserializeField(this@LiveAgentChatScreen.screen, "close_chat_session_url")
            // The room id comes from setMessageRoomId during loadScreen.
            data = JSONObject().apply { put("message_room_id", roomId) }
        }
        onAction(action, null)
    }

    override fun onScreenEntered(activityType: ScreenEvent, map: HashMap<UpdateSource, Any>?) {
        super.onScreenEntered(activityType, map)
        pauseLastBubble()
    }

    override fun onScreenExited() {
        super.onScreenExited()
        // The close request is sent before the live subscription is dropped.
        closeChatSession()
        unsubscribeFromLiveMessages()
    }

    override fun subscribeToLiveMessages() {
        // Calls from the base class do nothing unless the controller reports a live agent as
        // requested.
        if (liveAgentHandler.isRequested()) super.subscribeToLiveMessages()
    }

    override fun onMessageActionClick(
        action: Action,
        messagingBubbleText: ChatActionsView
    ) {
        val data = action.data
        // Fulfillment actions are held instead of run, so the fulfillment URL is called before the
        // action itself.
        if (data != null && data.has("fulfillment")) {
            pendingAction = action
            sendFulfillmentUrl(data)
        } else {
            super.onMessageActionClick(action, messagingBubbleText)
        }
    }

    override fun onChatReady(error: ApiError?) {
        super.onChatReady(error)
        // Cleared after sending so the held action goes out only once, whichever of this or
        // onRequestCompleted runs first.
        pendingAction?.let {
            onAction(it, null)
            pendingAction = null
        }
    }

    override fun onRequestCompleted(mg: ApiManager?) {
        super.onRequestCompleted(mg)
        // A null manager or body stops here, after the base class has already handled the
        // response.
        val response = mg?.json ?: return

        val params = response.optString("params")
        // A plain substring check on the raw params string; the params are not parsed.
        val hasFulfillment = params.contains("TDFieldOptionRight")
        val type = response.optString("type")
        val action = pendingAction

        // Only the first matching branch runs. For example, a response containing
        // TDFieldOptionRight while an action is held only replays that action and sends no
        // health-assistant request.
        when {
            action != null -> {
                onAction(action, null)
                pendingAction = null
            }

            hasFulfillment && !liveAgentHandler.isRequested() -> {
                dispatchLastBubble()
                sendHealthAssistantRequest(response.optString("text"))
            }

            // System messages are parsed into a form field, fed to the controller, and inserted at
            // index -1. Bubble actions are then limited or disabled depending on the live-agent
            // state.
            type == "systemServiceMessage" -> {
                val field = ActionJsonUtils.parseFormField(response, null, false, null, null)
                handleFieldData(field.data)
                insertUniqueMessage(field, -1)
                refreshInput()
                if (liveAgentHandler.isRequested()) {
                    restrictBubbleActions()
                } else {
                    dispatchLastBubble()
                }
            }
        }
    }

    private fun sendHealthAssistantRequest(requestUrl: String?) {
        // A null URL sends nothing.
        requestUrl ?: return
        navRequest.params["from_health_assistant"] = true
        setRequestUrl(requestUrl)
        sendRequest()
    }

    override fun loadScreen(screen: Screen) {
        // Created before super.loadScreen so that any override reached during loading finds it
        // initialised.
        liveAgentHandler = LiveAgentDialogController(mainActivity) { onLiveAgentStatusChanged() }
        liveAgentHandler.handleWebsocketAuthScreen(screen)
        super.loadScreen(screen)

        liveAgentHandler.updateFromScreen(screen)
        setMessageRoomId(screen)

        composerView.apply {
            // Resolves to this screen's updateInputState, not a composer method.
            updateInputState()
            setEditTextBackgroundColor(Color.WHITE)
        }

        navigator.closeButton.apply {
            setImageResource(Drawables.ARROW_BACK)
            setButtonColor(navigationColors.getColor(ColorRole.ARROW))
            contentDescription = SdkCore.sdkHelper.getLocalizedString("Close Health Assistant")
            val padding = context.resources.getDimensionPixelSize(Dimens.CLOSE_PADDING)
            setPadding(padding, padding, padding, padding)
            // Layout params of any other type are kept unchanged.
            layoutParams = (layoutParams as? RelativeLayout.LayoutParams)?.apply {
                topMargin = 0
                addRule(RelativeLayout.CENTER_VERTICAL)
            } ?: layoutParams
        }

        configureTitleView()
    }

    private fun updateInputState() {
        // Only the IS_ACTIVE status enables the composer; every other status disables it.
        if (liveAgentHandler.getStatus() == LiveAgentDialogController.LiveAgentStatus.IS_ACTIVE) {
            composerView.isEnabled = true
        } else {
            composerView.disable()
        }
    }

    private fun configureTitleView() = navigator.apply {
        val margin = activity.resources.getDimensionPixelSize(Dimens.TITLE_MARGIN)

        titleText.apply {
            isAllCaps = false
            // A hard cast: title params that are not RelativeLayout params throw
            // ClassCastException.
            layoutParams = (layoutParams as RelativeLayout.LayoutParams).apply {
                marginStart = margin
                marginEnd = margin
            }
        }
    }

    private fun setMessageRoomId(screen: Screen) {
        val json = deserializeField<JSONObject>(screen, "create_message_params")
        // roomId stays null when the field is absent; optInt gives 0 when the object lacks
        // message_room_id.
        roomId = json?.optInt("message_room_id")
    }

    override fun addMessage(message: FormField, index: Int) {
        super.addMessage(message, index)

        // The controller is updated first so that updateInputState below reads the status this
        // message set.
        liveAgentHandler.updateFromFieldData(message.data)
        handleChatClosed(message.getFieldData())
        applyTitleAndSubtitle(message.getFieldData())

        updateInputState()
    }

    private fun handleChatClosed(json: JSONObject?) {
        // Only an explicit true closes the chat; a missing key or null JSON is ignored.
        val isClosed = json?.optBoolean("chatSessionIsClosed") == true
        if (!isClosed) return

        setChatCompletedHint()
        restrictBubbleActions()
        // After every bubble is limited, the last one gets all its actions back.
        messageBubbles.lastOrNull()?.let { (it as? ChatActionsView)?.enableAllActions() }
    }

    override fun sendWithCheck(onSuccess: java.lang.Runnable?) {
        // The checks run in order: a delete-on-back view resets the input and sends nothing, even
        // when a dialog is pending.
        when {
            screen.hasDeleteOnBackPressedView() -> resetInput()
            liveAgentHandler.hasDialog() -> sendTintedRequest(onSuccess)
            else -> super.sendWithCheck(onSuccess)
        }
    }

    private fun sendTintedRequest(onSuccess: Runnable?) {
        // The dialog is tinted with the screen's tint_color; on confirmation the activity is
        // marked busy before the send callback runs.
        liveAgentHandler.showDialog(deserializeField(screen, "tint_color")) {
            mainActivity.setBusy(true)
            onSuccess?.run()
        }
    }

    override fun sendWhenReady(successCallback: Runnable?) {
        // Skips this class's sendWithCheck override, so the delete-on-back reset never applies
        // here.
        if (liveAgentHandler.hasDialog()) sendTintedRequest(successCallback)
        else super.sendWithCheck(successCallback)
    }

    private fun setChatCompletedHint() {
        val hint = SdkCore.sdkHelper.getLocalizedString("Chat completed")

        val closeComposer = composerView
        closeComposer.isEnabled = false
        closeComposer.setHint(hint)

        setDisabledDescription(hint, closeComposer.getMessagingSendButton())
        closeComposer.getAttachmentButton()?.let { setDisabledDescription(hint, it) }
    }

    private fun setDisabledDescription(disabledFlag: String, view: View) {
        // The spoken label becomes the view's description, then the localized "Disabled", then the
        // hint.
        ViewCompat.setAccessibilityDelegate(view,
            object : ViewAccessibilityBase<View>(view) {
                override fun getLabelText() =
                    view.contentDescription.toString() + " " + "Disabled".localize() + ". " + disabledFlag
            })
    }

    override fun isPaginationEnabled() = chatEnded

    private fun handleFieldData(field: HashMap<String, Any>) {
        (field["field_data"] as? JSONObject)?.let { liveAgentHandler.applyStatusData(it) }
    }

    override fun configureAutoResponseMessage(autoResponse: Boolean) {
        // A false flag leaves the input untouched.
        if (autoResponse) refreshInput()
    }

    override fun configureBubbleAvatar(bubble: ChatMessageItem) {
        val image = bubble.viewField.image
        // A blank or null image falls back to the base avatar.
        if (!image.isNullOrBlank()) bubble.setAvatarImage(image)
        else super.configureBubbleAvatar(bubble)
    }

    fun switchScreen(screen: Screen) {
        // screen is switched before the fade so that sends during the animation use the new
        // screen. Teardown and reload wait for the fade to finish.
        this.screen = screen
        fadeOut {
            contentLayout.removeAllViews()
            errorModel.removeAllViews()
            unsubscribeFromLiveMessages()
            clearMessages()
            loadScreen(screen)
            // Cleared after loadScreen and before onScreenEntered, so re-entry runs with the flag
            // reset.
            isInitialized = false
            onScreenEntered(ScreenEvent.OTHER, null)
            fadeIn()
            // The new title is set after the reload, and the old subtitle is removed.
            navigator.titleText.text = screen.title
            removeSubtitle()
        }
    }
}
