package com.gardafen.members.sdk.utils

import android.view.View
import org.json.JSONObject

/**
 * Applies a field's "ui_timer_values" to its view: the values present among "alpha" (0..1),
 * "enabled" and "visibility" ("visible", "invisible" or "gone") are set on the view, at once, or
 * after "delay" milliseconds when the JSON gives one.
 */
class JsonStyleApplier(private val view: View, private val values: JSONObject) {

    init {
        val delay = values.optLong("delay", 0L)
        if (delay > 0L) view.postDelayed({ apply() }, delay) else apply()
    }

    private fun apply() {
        if (values.has("alpha")) view.alpha = values.optDouble("alpha", 1.0).toFloat()
        if (values.has("enabled")) view.isEnabled = values.optBoolean("enabled", view.isEnabled)
        when (values.optString("visibility")) {
            "visible" -> view.visibility = View.VISIBLE
            "invisible" -> view.visibility = View.INVISIBLE
            "gone" -> view.visibility = View.GONE
        }
    }
}
