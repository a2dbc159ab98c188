package chat

import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.utils.FieldUtils
import app.forms.getAttachments
import app.ui.getFieldData
import org.json.JSONArray
import org.json.JSONObject

/**
 * Adding all of the lookup values to support the fields associated with message data. Most of what
 * is happening here is pulling data out of the field to represent in an object.
 */
data class ChatMessageData(val field: FormField) {

    companion object {
        const val PARTICIPANT_ID_KEY = "participantId"
        const val BUBBLE_TIMESTAMP_COLOR_KEY = "timestampLabelColor"
        const val BUBBLE_TIMESTAMP_KEY = "bubbleTimestamp"
        const val IS_FIRST_UNREAD_KEY = "isFirstUnread"
        const val PALETTE_ID_KEY = "paletteId"
    }

    val timestamp = FieldUtils.getValue(field, BUBBLE_TIMESTAMP_KEY) as String?

    val isFirstUnread = FieldUtils.getValue(field, IS_FIRST_UNREAD_KEY) as Boolean? ?: false

    /**
     * The safe cast turns a missing or non-String value into "".
     */
    val paletteId = FieldUtils.getValue(field, PALETTE_ID_KEY) as? String ?: ""

    /**
     * This is rebuilt on every access. It is null when "actions" is not a JSONArray, and empty
     * when no entry parses. Entries that are not objects or fail parsing are dropped.
     */
    val actionsData: List<ChatActionData>?
        get() {
            val actionsArray = FieldUtils.getValue(this.field, ChatActionData.ACTIONS_KEY)

            if(actionsArray !is JSONArray)
                return null

            val actions = ArrayList<ChatActionData>()
            for(index in 0 until actionsArray.length()) {
                val actionData = ChatActionData.fromJsonOrNull(actionsArray.optJSONObject(index))?: continue
                actions.add(actionData)
            }

            return actions
        }

    /**
     * A single object becomes a one-element array, while an empty array or any other value gives
     * null. A non-object array entry yields AttachmentData(null), whose properties are all null.
     */
    val attachmentData: Array<AttachmentData>?
        get() {
            val attachments = this.field.getAttachments()
            return when {
                //if attachment saved as plain object
                attachments is JSONObject -> arrayOf(AttachmentData(attachments))
                // if attachment saved as array
                attachments is JSONArray && attachments.length() > 0 -> {
                    val attachmentDataList: MutableCollection<AttachmentData> = ArrayList()
                    for (i in 0 until attachments.length()) {
                        attachmentDataList.add(AttachmentData(attachments.optJSONObject(i)))
                    }
                    attachmentDataList.toTypedArray()
                }
                else -> null
            }
        }

    /**
     * "message_id" wins over "messageId". Only Int values count, and anything else gives null.
     */
    val messageId: Int?
        get() {
            val messageId = FieldUtils.getValue(this.field, "message_id")
            if (messageId != null && messageId is Int) {
                return messageId
            }
            val messageId2 = FieldUtils.getValue(this.field, "messageId")
            return if (messageId2 != null && messageId2 is Int) {
                messageId2
            } else null
        }

    /**
     * The top-level Int key is preferred. Otherwise the id comes from the nested "participant"
     * object, and is null if "participantId" there is missing or not an integer.
     */
    val participantId: String?
        get() {
            var participantId = FieldUtils.getValue(this.field, PARTICIPANT_ID_KEY) as? Int
            if (participantId == null) {
                val fieldData = this.field.getFieldData()
                if (fieldData != null && fieldData.has("participant")) {
                    participantId = this.field.getFieldData()
                        ?.optJSONObject("participant")?.let { runCatching { it.getInt("participantId") }.getOrNull() }
                }
            }
            return participantId?.toString()
        }
}
