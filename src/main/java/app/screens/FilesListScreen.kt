/*
 * Turns the screen's "screen_data" JSON into one FileAttachmentItemController per file:
 * getListData pulls the "files" array, and buildListItems rebuilds listItems from itemsJson,
 * skipping entries that fail to deserialize.
 */
package app.screens

import app.items.FileAttachmentItemController
import com.gardafen.members.sdk.data.FileAttachment
import org.json.JSONArray
import org.json.JSONObject

/**
 * A custom screen for displaying a list of [FileAttachment] items.
 * Each item is displayed in a [FileAttachmentItemController].
 */
class FilesListScreen : RowAdapter() {

    override fun getListData(): JSONArray? {
        // A missing or non-object "screen_data" yields null, as does a missing "files" key.
        val data = screen.data["screen_data"] as? JSONObject ?: return null
        return data.optJSONArray("files")
    }

    override fun getEmptyMessage(isEmpty: Boolean): String? {
        if (screen.name == "FilesList") {
            return screen.title
        }
        return super.getEmptyMessage(isEmpty)
    }

    override fun buildListItems() {
        // Cleared first so a rebuild does not duplicate rows.
        listItems.clear()
        val files = itemsJson ?: return
        for (i in 0 until files.length()) {
            val file = files.getJSONObject(i) ?: continue
            val attachment = FileAttachment.JsonDeserializer.fromJsonOrNull(file) ?: continue
            val item = FileAttachmentItemController(attachment, this)
            listItems.add(item)
        }
    }

    companion object
}
