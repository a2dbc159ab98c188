package chat

import com.gardafen.members.sdk.data.FormField

/**
 * The ChatMessage object contains the message related data for the bubble, read from the form
 * field through [ChatMessageData].
 */
data class ChatMessage (val data: ChatMessageData) {

    companion object Factory {
        @JvmStatic
        fun fromField(field: FormField): ChatMessage {
            // Each property below is read once here. Later changes to the field do not reach this
            // object.
            val data = ChatMessageData(field)
            return ChatMessage(data)
        }
    }

    // MARK: - Public Properties

    /**
     * The id of the message, if the field has one.
     */
    val messageId: Int? = data.messageId

    /**
     * Text that represents the value of the participant ID associated with a message bubble.
     */
    val participantId: String? = data.participantId

    /**
     * Attachments of the message, or null if it has none.
     */
    val attachmentData: Array<AttachmentData>? = data.attachmentData

    /**
     * This is "" when the field has no String paletteId.
     */
    val paletteId: String = data.paletteId

}
