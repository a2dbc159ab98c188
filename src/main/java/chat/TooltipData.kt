package chat

import app.json.JsonDeserializer
import org.json.JSONObject

/** The tooltip a chat action carries: the text shown for it. */
data class TooltipData(val text: String) {

    companion object Factory : JsonDeserializer<TooltipData> {
        private const val TEXT_KEY = "text"

        override fun fromJson(rawData: JSONObject): TooltipData = TooltipData(rawData.getString(TEXT_KEY))
    }
}
