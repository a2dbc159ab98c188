/*
 * Holds the data for one chat action: its texts, colors, enabled flag, action, tooltip, tags,
 * action event states and icon name. The companion builds it from a JSON object as a
 * JsonDeserializer, and ChatMessageData calls its fromJsonOrNull for each entry of the actions
 * array.
 */
package chat

import app.json.JsonDeserializer
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.utils.ActionJsonUtils
import field.FieldActionEventState
import app.forms.parseActionEventStates
import app.forms.parseTags
import org.json.JSONObject

data class ChatActionData(
    val text: String?,
    val textColor: String?,
    val actionText: String?,
    val actionTextColor: String?,
    var isEnabled: Boolean?,
    val action: Action?,
    val tooltipData: TooltipData?,
    val tags: List<String>?,
    val actionEventStates: List<FieldActionEventState>?,
    val iconResourceName: String?,
) {

    companion object Factory : JsonDeserializer<ChatActionData> {

        // MARK: - Data Keys

        const val ACTIONS_KEY = "actions"
        private const val TEXT_KEY = "text"
        private const val TEXT_COLOR_KEY = "textColor"
        private const val ACTION_TEXT_KEY = "actionText"
        private const val ACTION_TEXT_COLOR_KEY = "actionTextColor"
        private const val IS_ENABLED_KEY = "isEnabled"
        private const val ACTION_KEY = "action"
        private const val ACTION_ICON_RESOURCE_NAME = "actionIconResourceName"
        private const val TOOLTIP_KEY = "tooltip"

        /**
         * The text, color and icon keys use optString, so a missing key gives an empty string
         * rather than null. Action and tooltip are null when their nested objects are absent.
         */
        override fun fromJson(rawData: JSONObject): ChatActionData {
            return ChatActionData(
                text = rawData.optString(TEXT_KEY),
                textColor = rawData.optString(TEXT_COLOR_KEY),
                actionText = rawData.optString(ACTION_TEXT_KEY),
                actionTextColor = rawData.optString(ACTION_TEXT_COLOR_KEY),
                isEnabled = rawData.optBoolean(IS_ENABLED_KEY, true), // If no enabled value found, default to true.
                action = rawData.optJSONObject(ACTION_KEY)?.let { ActionJsonUtils.parseAction(it) },
                tooltipData = rawData.optJSONObject(TOOLTIP_KEY)
                    ?.let { TooltipData.fromJsonOrNull(it) },
                tags = parseTags(rawData.optString("actionEventStatesTags")),
                actionEventStates = parseActionEventStates(rawData.optJSONArray("actionEventStates")),
                iconResourceName = rawData.optString(ACTION_ICON_RESOURCE_NAME),
            )
        }
    }
}
