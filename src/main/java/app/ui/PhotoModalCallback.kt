/*
 * Callback for a photo modal's result, where the image may be null and album defaults to null.
 */
package app.ui

import com.gardafen.members.sdk.data.PhotoData

interface PhotoModalCallback {
    fun photoModalDidFinishWithImage(image: PhotoData?, willUse: Boolean, album: String? = null)
}
