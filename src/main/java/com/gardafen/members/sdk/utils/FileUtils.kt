/*
 * Resolves a file name inside the download directory that FieldUtils supplies. It also decodes a
 * Base64 string and writes the bytes to a file, replacing any existing content.
 */
package com.gardafen.members.sdk.utils

import android.content.Context
import android.util.Base64
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object FileUtils {
    @JvmStatic
    @Throws(SecurityException::class)
    fun getFile(context: Context, fullFilename: String): File {
        val path = FieldUtils.getDownloadDirectory(context)
        return File(path, fullFilename)
    }

    @JvmStatic
    @Throws(IllegalArgumentException::class, IOException::class)
    fun writeBase64ToFile(base64File: String, outFile: File) {
        // Decoding happens before the stream opens, so input that Base64.decode rejects with
        // IllegalArgumentException leaves the target file untouched.
        val fileBytes = Base64.decode(base64File, Base64.DEFAULT)

        FileOutputStream(outFile, false).use { os ->
            os.write(fileBytes)
            os.flush()
        }
    }
}
