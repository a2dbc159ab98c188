package com.gardafen.members.sdk.data

import android.content.Context
import android.net.Uri
import app.api.FileExtensions.FileExtension
import java.io.File

/**
 * A picked photo or file on its way to an upload or a form value: where it is (a file path or a
 * content uri), its title, id and attachment type, and its base64 text once encoded.
 */
class PhotoData(
    @JvmField var pathTo: String?,
    @JvmField var title: String?,
    @JvmField var uuid: String?
) {
    @JvmField
    var uri: Uri? = null

    /** The attachment type code chosen for the upload. */
    @JvmField
    var type: String? = null

    @JvmField
    var base64: String? = null

    @JvmField
    var base64hashCode: Int = 0

    /** The file name sent with an upload: the last part of the path. */
    @JvmField
    var uploadFilename: String = pathTo?.let { File(it).name } ?: ""

    /**
     * The file's type: from the content uri's MIME type, else from the extension of the path or
     * uri. A photo without either (a camera capture) counts as JPG.
     */
    fun getFileExtension(context: Context): FileExtension {
        uri?.let { u ->
            FileExtension.forMimeType(context.contentResolver.getType(u))?.let { return it }
        }
        val name = pathTo ?: uri?.lastPathSegment ?: ""
        return FileExtension.forExtension(name.substringAfterLast('.', "")) ?: FileExtension.JPG
    }
}
