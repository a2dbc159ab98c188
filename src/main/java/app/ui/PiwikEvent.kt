/*
 * Describes an analytics event with optional numbered dimensions and builds it from JSON through
 * companion parsers. PiwikEventJsonParser reads the event fields. It then appends each object in
 * the dimensions array to the event's mutable list, parsed by PiwikDimensionJsonParser.
 */
package app.ui

import app.json.JsonDeserializer
import org.json.JSONObject

data class PiwikEvent(
    val category: String,
    val action: String,
    val event: String,
    val clearDimensions: Boolean = true,
    val dimensions: ArrayList<PiwikDimension> = ArrayList()
) {

    companion object PiwikEventJsonParser : JsonDeserializer<PiwikEvent> {
        override fun fromJson(rawData: JSONObject): PiwikEvent {
            val category = rawData.optString("category")
            // Only action is required: a missing key makes getString throw JSONException, while
            // the other keys fall back to empty strings and clearDimensions to true.
            val action = rawData.getString("action")
            val event = rawData.optString("event")
            val clearDimensions = rawData.optBoolean("clearDimensions", true)
            val piwikEvent = PiwikEvent(category, action, event, clearDimensions)
            val jsonArray = rawData.optJSONArray("dimensions")

            if (jsonArray != null) {
                // A missing or empty dimensions array leaves the list empty; an element that is
                // not an object makes getJSONObject throw.
                for (i in 0..jsonArray.length() - 1) {
                    val dimension = jsonArray.getJSONObject(i)

                    if (dimension != null) {
                        val parsedDimension =
                            PiwikDimension.fromJson(dimension)
                        piwikEvent.dimensions.add(parsedDimension)
                    }
                }
            }

            return piwikEvent
        }
    }

    data class PiwikDimension(val id: Int, val value: String, val fieldName: String) {

        companion object PiwikDimensionJsonParser : JsonDeserializer<PiwikDimension> {
            override fun fromJson(rawData: JSONObject): PiwikDimension {
                // Absent keys give id 0 and empty strings rather than an error.
                val id = rawData.optInt("id")
                val value = rawData.optString("value")
                val fieldName = rawData.optString("fieldName")
                return PiwikDimension(
                    id,
                    value,
                    fieldName
                )
            }
        }
    }
}
