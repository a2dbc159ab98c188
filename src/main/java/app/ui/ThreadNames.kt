/*
 * Prefixes the current thread's name with "td__", but leaves the name unchanged on API level 29
 * only.
 */
package app.ui

import android.os.Build

fun setThreadName(name: String) {
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
        return
    }
    Thread.currentThread().name = "td__$name"
}
