package chat

import app.json.JsonDeserializer
import org.json.JSONObject

/** The tooltip of a chat action, read from the action's "tooltip" object: its text. */
data class TooltipData(val text: String?) {

    companion object Factory : JsonDeserializer<TooltipData> {
        private const val TEXT_KEY = "text"

        override fun fromJson(rawData: JSONObject): TooltipData = TooltipData(rawData.optString(TEXT_KEY))
    }
}
