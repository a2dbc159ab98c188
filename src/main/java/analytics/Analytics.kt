package analytics

import org.json.JSONObject

/**
 * Holds the analytics settings from the server's "settings" reply once an instance has been set
 * up; the downloader configures it only then.
 */
class Analytics {

    /** The last settings given; null until configured. */
    var settings: JSONObject? = null
        private set

    fun configure(settings: JSONObject) {
        this.settings = settings
    }

    companion object {
        lateinit var instance: Analytics

        @JvmStatic
        fun isInitialized(): Boolean = ::instance.isInitialized
    }
}
