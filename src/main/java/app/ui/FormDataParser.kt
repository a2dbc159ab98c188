/*
 * Builds a FieldStyle from the "field_data" JSONObject in a form data map. Top-level border,
 * corner and color values and each entry of "items" are copied only when their key is present, so
 * absent keys keep FieldStyle's defaults. A missing or non-object "field_data" gives a default
 * FieldStyle.
 */
package app.ui

import com.gardafen.members.sdk.data.FieldLink
import app.forms.asJsonObjects
import com.gardafen.members.sdk.data.FieldStyle
import com.gardafen.members.sdk.utils.ActionJsonUtils
import org.json.JSONObject

object FormDataParser {
    /**
     * Turns one item object into a FieldStyle.Item; the nested icon, title, subtitle and details
     * objects are read only for the ITEM type.
     */
    private fun parseItem(obj: JSONObject): FieldStyle.Item {
        val item = FieldStyle.Item()
        if (obj.has("type")) {
            item.type = obj.optString("type")
        }

        if (obj.has("height")) {
            item.height = obj.optInt("height")
        }

        if (obj.has("padding")) {
            item.padding = obj.optString("padding")
        }

        // Other item types keep only type, height and padding.
        if (item.type == FieldStyle.ItemType.ITEM.value) {

            if (obj.has("isHeader")) {
                item.isHeader = obj.optBoolean("isHeader")
            }

            if (obj.has("width")) {
                item.width = obj.optInt("width")
            }

            // Missing keys inside the icon become empty strings, because optString returns an
            // empty string for them.
            obj.optJSONObject("icon")?.let {
                item.icon = FieldStyle.Item.Icon(
                        it.optString("iconName"),
                        it.optString("color"),
                        it.optString("width")
                )
            }

            // isNull is true both for a missing "text" key and for an explicit JSON null, so
            // either case leaves the title unset; subtitle and details below follow the same rule.
            obj.optJSONObject("title")?.takeIf { !it.isNull("text") }?.let {
                item.title = FieldStyle.Item.Title(
                        it.optString("text"),
                        it.optString("params")
                )
            }

            obj.optJSONObject("subtitle")?.takeIf { !it.isNull("text") }?.let {
                item.subtitle = FieldStyle.Item.Subtitle(
                        it.optString("text"),
                        it.optString("params"),
                        it.optString("textAlignemnt"),
                        it.optString("textColor"),
                        it.optDouble("widthRelativeToScreen")
                )
            }

            obj.optJSONObject("details")?.takeIf { !it.isNull("text") }?. let {
                item.details = FieldStyle.Item.Details(
                        it.optString("text"),
                        it.optString("params"),
                        it.optString("textAlignemnt"),
                        it.optString("textColor"),
                        it.optJSONArray("links")?.let {
                            // Links are parsed only when a "links" array is present; otherwise
                            // details get null.
                            FieldLink.fromJson(it, null, null)
                        }
                )
            }
        }
        return item
    }

    /**
     * Returns a default FieldStyle when the map has no JSONObject under "field_data".
     */
    fun parse(data: HashMap<String, Any?>) = data["field_data"].let {
        (it as? JSONObject)
    }?.let { obj ->
        FieldStyle().apply {
            if (obj.has("borderWidth")) {
                this.borderWidth = obj.optInt("borderWidth")
            }

            if (obj.has("borderColor")) {
                this.borderColor = obj.optString("borderColor")
            }

            if (obj.has("cornerRadius")) {
                this.cornerRadius = obj.optInt("cornerRadius")
            }

            if (obj.has("color")) {
                this.color = obj.optString("color")
            }

            if (obj.has("items")) {
                // Each element of "items" is turned into a JSON object and parsed with parseItem,
                // keeping array order.
                this.items = obj.optJSONArray("items")
                        ?.let { it.asJsonObjects() }
                        ?.map(this@FormDataParser::parseItem)
                        as ArrayList<FieldStyle.Item>?
            }
        }
    } ?: FieldStyle()
}
