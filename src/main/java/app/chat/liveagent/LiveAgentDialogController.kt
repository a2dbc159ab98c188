/*
 * Keeps the live agent status and the close-dialog JSON taken from screen or field data, and shows
 * that dialog as an alert on the main activity. It also reads the websocket_auth field of a
 * screen, passes it through a registered JSONObject deserializer if there is one, and hands the
 * parsed result to WebsocketAuthHandler. Status and dialog data change only together, in
 * applyStatusData, and each such change fires the callback. So hasDialog and showDialog always
 * reflect the last payload that carried both keys.
 */
package app.chat.liveagent

import app.json.JsonDeserializer
import app.json.JsonDeserializerRegistry
import app.ui.TdLog as AppLog
import app.websocket.WebsocketAuthHandler
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.views.ClickActionListener
import org.json.JSONObject

/**
 * Tracks the live agent status and its close dialog, and handles the websocket_auth screen.
 */
class LiveAgentDialogController(
    private val mainActivity: MainActivity,
    private val onLiveAgentStatusChanged: () -> Unit
) {
    enum class LiveAgentStatus(val value: String) {
        NOT_REQUESTED("not_requested"),
        IS_WAITING("is_waiting"),
        IS_ACTIVE("is_active");

        companion object {
            /**
             * Picks the first status whose wire value matches exactly, and falls back to
             * NOT_REQUESTED otherwise; for example "is_active" gives IS_ACTIVE, while "IS_ACTIVE"
             * or an empty string gives NOT_REQUESTED.
             */
            fun from(value: String): LiveAgentStatus {
                return values().find { it.value == value } ?: NOT_REQUESTED
            }
        }
    }

    companion object

    /**
     * Starts as NOT_REQUESTED and is replaced only by applyStatusData.
     */
    private var status: LiveAgentStatus = LiveAgentStatus.NOT_REQUESTED
    /**
     * Holds the closeDialog object of the last payload; it stays null until one arrives, or when
     * closeDialog was not an object.
     */
    private var dialogData: JSONObject? = null

    /**
     * Java callers see this method as getLiveAgentStatus.
     */
    @JvmName("getLiveAgentStatus")
    fun getStatus(): LiveAgentStatus = status

    fun isRequested(): Boolean = status != LiveAgentStatus.NOT_REQUESTED

    /**
     * A payload that reports not_requested hides the dialog even when closeDialog was present.
     */
    fun hasDialog(): Boolean = dialogData != null && isRequested()

    /**
     * Handles the websocket_auth value of the screen, deserialized through the registered JSONObject deserializer
     * when one is available.
     */
    fun handleWebsocketAuthScreen(screen: com.gardafen.members.sdk.data.Screen) {
        val wsAuthValue = FieldUtils.getValue(screen, "websocket_auth")
        // A missing or non-JSONObject value skips the deserializer, and null goes to parse.
        val wsAuthData = if (wsAuthValue is JSONObject) {
            val registry = JsonDeserializerRegistry
            // A missing registry entry is logged and becomes a null deserializer instead of
            // propagating the exception.
            val deserializer = runCatching {
                @Suppress("UNCHECKED_CAST")
                registry.jsonDeserializableMap[JSONObject::class] as JsonDeserializer<JSONObject>?
                    ?: throw IllegalStateException(
                        "No [" + JsonDeserializer::class.simpleName + "] found for class " + JSONObject::class +
                            ". It should be added manually to " + JsonDeserializerRegistry::class.qualifiedName +
                            ".jsonDeserializableMap"
                    )
            }.onFailure { AppLog.error(registry, it.message) }.getOrNull()
            // The raw object is used when there is no deserializer or it returns null.
            deserializer?.fromJsonOrNull(wsAuthValue) ?: wsAuthValue
        } else {
            null
        }
        WebsocketAuthHandler.handle(WebsocketAuthHandler.parse(wsAuthData))
    }

    /**
     * Updates the status from the screen's screen_data
     */
    fun updateFromScreen(screen: com.gardafen.members.sdk.data.Screen) {
        // Missing or non-object screen_data becomes an empty object, which lacks both keys, so
        // nothing changes.
        val screenData = screen.data["screen_data"] as? JSONObject ?: JSONObject()
        applyStatusData(screenData)
    }

    /**
     * Updates the status from field_data
     */
    fun updateFromFieldData(hashData: HashMap<String, Any>) {
        // Same fallback as updateFromScreen: without an object under field_data, status and dialog
        // stay as they were.
        val fieldData = hashData["field_data"] as? JSONObject ?: JSONObject()
        applyStatusData(fieldData)
    }

    /**
     * Applies liveAgentStatus and closeDialog when both are present
     */
    fun applyStatusData(data: JSONObject) {
        // Both keys are required; a payload with only one leaves the status, the dialog and the
        // callback untouched.
        if (data.has("closeDialog") && data.has("liveAgentStatus")) {
            val liveAgentStatus = data.optString("liveAgentStatus") ?: ""
            status = LiveAgentStatus.from(liveAgentStatus)
            // A closeDialog that is not an object clears the dialog data even though the status
            // still updates.
            dialogData = data.optJSONObject("closeDialog")
            // Fires on every payload with both keys, even when the values are unchanged.
            onLiveAgentStatusChanged()
        }
    }

    /**
     * Show the close dialog
     * @param color Color of the accept button
     * @param acceptActionListener Listener for the accept button
     * @return Unit, or null when there is no dialog data
     */
    fun showDialog(color: String?, acceptActionListener: ClickActionListener): Unit? {
        // Only the dialog data is checked here, not the status, so a dialog can show while
        // hasDialog is false.
        dialogData ?: return null

        val title = dialogData!!.optString("title") ?: ""
        val message = dialogData!!.optString("message") ?: ""
        val buttonCancel = dialogData!!.optString("buttonCancel") ?: ""
        val imageStr = dialogData!!.optString("image")

        // The single accept button uses the caller's colour, and tapping it runs the given
        // listener.
        val okButton = FormField().apply {
            this.title = dialogData!!.optString("buttonOk") ?: ""
            this.color = color
            this.clickActionListener = acceptActionListener
        }

        mainActivity.showAlert(
            title,
            null,
            message,
            buttonCancel,
            listOf(okButton),
            false,
            null
        )
        // Unit signals that the alert was shown, as opposed to null when there was no dialog data.
        return Unit
    }
}
