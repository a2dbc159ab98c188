/*
 * Fills screen fields from screen_data.detail_data before the base controller builds the screen.
 * Each field takes the string stored under its own name, and fields without a value are marked to
 * be ignored. The value is used according to the field type: label text, with a single self-link
 * when the field is flagged as a link; web image source; or title for text fields.
 */
package app.screens

import app.navigation.FormController
import app.ui.ColorUtils as ColorResolver
import com.gardafen.members.sdk.data.FieldLayout2
import com.gardafen.members.sdk.data.FieldLink
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.views.FormTextLabelView
import org.json.JSONObject

/**
 * Special screen handler that understands detail_data like push_alert.
 *
 * The ScreenDetailsScreen accepts a hash of key-value pairs where the keys match a field
 * name and the value is the field data that will be applied there.
 */
open class ScreenDetailsScreen : FormController() {

    override fun onScreenLoaded(screen: Screen) {
        // Without a JSONObject under screen_data, or without a detail_data object, fields stay as
        // they are and only super runs.
        val detailObj = screen.data["screen_data"]
        if (detailObj is JSONObject) {
            val details = detailObj.optJSONObject("detail_data")
            details?.let { detailData ->
                val fields = screen.fields
                fields.forEach { field ->
                    val params = field.params
                    // optString yields an empty string for a missing key, so fields whose names
                    // are absent fall into the blank branch.
                    val data = detailData.optString(field.name)

                    if (data.isBlank()) {
                        // Marks the field as ignored and skips the type handling for it.
                        field.params.add("TDFieldOptionIgnore")
                        return@forEach
                    }

                    when (field.type) {
                        FormTextLabelView.typeName -> {
                            field.text = data
                            if (params.contains("TDFieldOptionIsLink")) {
                                val links = field.links
                                // Existing links are replaced by one link whose text and URL are
                                // both the value.
                                links.clear()
                                val link = FieldLink()
                                link.string = data
                                link.url = data
                                link.field = field
                                links.add(link)
                            }
                        }

                        "webImage" -> {
                            field.image = data
                            // Only the presence of available_now counts, not its value. The image
                            // then gets a border of thickness 4 in the named color green, and a
                            // layout is created first if the field has none.
                            if (detailData.has("available_now")) {
                                if (field.layout == null) {
                                    field.layout = FieldLayout2()
                                }
                                field.layout?.apply {
                                    borderThickness = 4F
                                }
                                field.layout?.borderColor =
                                    ColorResolver.resolveNamedColor(mainActivity, "green")
                            }
                        }
                        "text" -> {
                            field.title = data
                        }
                    }

                    // Clears an ignore mark left by an earlier load now that the field has data.
                    // Field types outside the three cases also reach this line.
                    params.remove("TDFieldOptionIgnore")
                }
            }
        }
        // super runs last so the base controller sees the updated fields.
        super.onScreenLoaded(screen)
    }

    companion object {
    }
}
