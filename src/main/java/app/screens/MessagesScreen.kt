package app.screens

import app.navigation.FormController
import com.gardafen.members.sdk.utils.ActionJsonUtils
import com.gardafen.members.sdk.utils.FieldUtils
import org.json.JSONObject

/** The member's messages: a message room refreshes it when a follow-up closes. */
open class MessagesScreen : FormController() {

    /** Runs the screen's fetch_action to get the messages again; without one the screen is rebuilt. */
    fun refresh() {
        val value = FieldUtils.getValue(screen, "fetch_action")
        if (value is JSONObject) {
            onAction(ActionJsonUtils.parseAction(value), null)
        } else {
            reload()
        }
    }
}
