/*
 * Reads one message attachment from an optional JSON object, copying each field into a property as
 * soon as the object is built. When the object is null, every property except the parsed action is
 * null.
 */
package chat

import com.gardafen.members.sdk.utils.ActionJsonUtils
import org.json.JSONObject

/** The data object holding the information of a message attachment, read from its raw JSON object. */
data class AttachmentData(private val rawObject: JSONObject?) {

    companion object {
        const val TYPE_KEY = "type"
        const val URL_KEY = "url"
        const val DESCRIPTION_KEY = "description"
        const val MESSAGE_ATTACHMENT_EXTENSION = "messageAttachmentExtension"
        const val FILE_SIZE_KEY = "fileSize"
        const val DISPLAY_FILENAME = "displayFilename"
        const val ACTION_KEY = "action"
        const val ATTACHMENT_TYPE_IMAGE = "preview"
        const val ATTACHMENT_TYPE_DOCUMENT = "document"

        const val ATTACHMENTS_KEY = "attachments"
        const val SINGLE_ATTACHMENT_KEY = "attachment"
    }

    val type = rawObject?.optString(TYPE_KEY)
    val url = rawObject?.optString(URL_KEY)
    val description = rawObject?.optString(DESCRIPTION_KEY)
    val attachmentExtension = rawObject?.optString(MESSAGE_ATTACHMENT_EXTENSION)
    /**
     * While the object is present, a missing size gives 0 rather than null, and optString gives an
     * empty string for each missing text key.
     */
    val fileSizeBytes = rawObject?.optInt(FILE_SIZE_KEY)
    val displayName = rawObject?.optString(DISPLAY_FILENAME)
    val action = ActionJsonUtils.parseAction(rawObject?.optJSONObject(ACTION_KEY))

}
