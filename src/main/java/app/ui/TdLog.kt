package app.ui

import android.util.Log

/**
 * The app's logger, over android.util.Log. The tag is the simple class name of the owner passed
 * first (a Class is taken as is), and a null message is written as "null".
 */
object TdLog {

    // Logcat cuts an entry at about 4000 characters; infoChunked writes longer messages in parts.
    private const val CHUNK_SIZE = 4000

    private fun tagOf(owner: Any?): String {
        val type = when (owner) {
            null -> return "TdLog"
            is Class<*> -> owner
            else -> owner.javaClass
        }
        return type.simpleName.ifEmpty { type.name.substringAfterLast('.') }
    }

    @JvmStatic
    fun infoChunked(owner: Any?, message: String?) {
        val tag = tagOf(owner)
        val text = message ?: "null"
        var start = 0
        do {
            val end = minOf(text.length, start + CHUNK_SIZE)
            Log.i(tag, text.substring(start, end))
            start = end
        } while (start < text.length)
    }

    @JvmStatic
    fun error(owner: Any?, message: String?) {
        Log.e(tagOf(owner), message ?: "null")
    }

    @JvmStatic
    fun warn(owner: Any?, message: String?) {
        Log.w(tagOf(owner), message ?: "null")
    }

    @JvmStatic
    fun debug(owner: Any?, message: String?) {
        Log.d(tagOf(owner), message ?: "null")
    }

    @JvmStatic
    fun verbose(owner: Any?, message: String?) {
        Log.v(tagOf(owner), message ?: "null")
    }
}
