/*
 * Builds a FileAttachment from JSON. getString throws JSONException when "filename" or
 * "base64_content" is missing, and the raw object is kept.
 */
package com.gardafen.members.sdk.data

import app.json.JsonDeserializer as JsonObjectParser
import org.json.JSONObject

class FileAttachment(
    val filename: String,
    val base64Content: String,
    val rawData: JSONObject
) {

    companion object JsonDeserializer : JsonObjectParser<FileAttachment> {
        private const val KEY_FILENAME = "filename"
        private const val KEY_BASE64_CONTENT = "base64_content"

        @JvmStatic
        override fun fromJson(rawData: JSONObject): FileAttachment {
            val filename = rawData.getString(KEY_FILENAME)
            val base64Content = rawData.getString(KEY_BASE64_CONTENT)

            return FileAttachment(filename, base64Content, rawData)
        }
    }

    /**
     * Text after the last dot, or empty if there is none: "report.pdf" gives "pdf", "README" gives
     * "".
     */
    val extension = filename.substringAfterLast(".", "")
}
