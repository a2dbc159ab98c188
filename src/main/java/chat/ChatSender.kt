package chat

import org.json.JSONObject

/**
 * One participant of a chat room: its id (a message's participantId), its type ("Member",
 * "SystemUser" ...), its name, and how its avatar shows: an image URL, or initials in the avatar
 * colours.
 */
class ChatSender(
    val id: String?,
    val type: String?,
    val name: String?,
    val avatarUrl: String?,
    val avatarColor: String?,
    val avatarTextColor: String?
) {
    companion object Factory {
        /** The sender of automatic replies when the room lists no "SystemUser" participant. */
        @JvmField
        val AUTO_RESPONSE_PARTICIPANT = ChatSender(null, "SystemUser", null, null, null, null)

        /** Reads a participant object; missing keys read as null. */
        @JvmStatic
        fun fromJson(json: JSONObject): ChatSender = ChatSender(
            json.optString("participantId", null),
            json.optString("type", null),
            json.optString("name", null),
            json.optString("avatarUrl", null),
            json.optString("avatarColor", null),
            json.optString("avatarTextColor", null)
        )
    }
}
