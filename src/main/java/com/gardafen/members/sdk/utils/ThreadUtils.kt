/*
 * Creates an unstarted thread, naming it with a "td__" prefix before the given suffix.
 */
package com.gardafen.members.sdk.utils

import android.os.Build

class ThreadUtils {
    companion object {
        fun newThread(target: Runnable, threadNameSuffix: String?): Thread {
            // On API level Q, or when no suffix is given, the thread keeps the default name that
            // Thread assigns.
            return if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q || threadNameSuffix == null) {
                Thread(target)
            } else {
                Thread(target, "td__$threadNameSuffix")
            }
        }
    }

}
