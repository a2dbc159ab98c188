package app.image

/** Called once an image load has ended (loaded, failed or nothing to load). */
fun interface LoadCallback {
    fun onComplete()
}
