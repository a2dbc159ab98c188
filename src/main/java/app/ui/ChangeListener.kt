/*
 * Contract for receiving a downloader's startup status through a single accept call.
 */
package app.ui

import com.gardafen.members.sdk.utils.BackgroundDownloader

interface ChangeListener {
    fun accept(status: BackgroundDownloader.StartupStatus)
}
