package messaging

import org.json.JSONObject

/**
 * What a message room lets the member do (its "configuration" value): write, see the input at
 * all, attach from the camera or the photo library, and which file types.
 */
class MessagingConfiguration(
    val isWritingAllowed: Boolean,
    val isInputHidden: Boolean,
    val isCameraAllowed: Boolean,
    val isPhotoLibraryAllowed: Boolean,
    val allowedFileTypes: List<String>?
) {
    companion object {
        /** Missing flags allow everything and hide nothing; without allowed_file_types there is no list. Null for no object. */
        @JvmStatic
        fun fromJsonOrNull(json: JSONObject?): MessagingConfiguration? {
            json ?: return null
            val types = json.optJSONArray("allowed_file_types")
            return MessagingConfiguration(
                json.optBoolean("is_writing_allowed", true),
                json.optBoolean("is_input_hidden", false),
                json.optBoolean("is_camera_allowed", true),
                json.optBoolean("is_photo_library_allowed", true),
                types?.let { array -> (0 until array.length()).map { array.optString(it) } }
            )
        }
    }
}
