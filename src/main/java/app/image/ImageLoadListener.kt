package app.image

import android.graphics.Bitmap

/** Told, on the main thread, how an ImageLoader.load request ended. */
interface ImageLoadListener {
    fun onLoadSucceeded(bitmap: Bitmap?)
    fun onLoadFailed()
}
