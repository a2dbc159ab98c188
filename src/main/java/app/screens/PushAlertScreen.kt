/*
 * Detail screen for push alerts. When a response handler is set, it asks the first
 * MessageRoomScreen on the stack to fetch using that handler's JSON. After the base detail filling
 * runs in super, every pushAlert action on the loaded screen gets the navigation request's
 * parameters and a resolved provider name in its message.
 */
package app.screens

import app.api.ApiManager
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Screen

class PushAlertScreen : ScreenDetailsScreen() {

    override fun setResponseHandler(responseHandler: ApiManager) {
        super.setResponseHandler(responseHandler)

        // Walks the stack from its start and stops at the first MessageRoomScreen; any later ones
        // are not notified.
        for (controller in navigator.screenStack) {
            if (controller is MessageRoomScreen) {
                controller.fetchWithRequestedDates(responseHandler.json)
                break
            }
        }
    }

    override fun onScreenLoaded(screen: Screen) {
        super.onScreenLoaded(screen)

        val fields: List<FormField?> = screen.fields
        val actionFields: ArrayList<FormField?> = ArrayList<FormField?>()
        for (field in fields) {
            if (field != null && field.action != null) {
                if ("pushAlert" == field.action.type) {
                    actionFields.add(field)
                }
            }
        }

        for (field in actionFields) {
            val actionDataObj = field!!.action.data
            // Every navigation parameter except the one keyed "value" is copied into the action
            // data, overwriting existing keys.
            for (param in navRequest.params.entries) {
                if (param.key == "value") {
                    continue
                }
                actionDataObj.put(param.key, param.value)
            }

            val originalMessage = actionDataObj.optString("message_text")
            val providerName = actionDataObj.optString("provider_name")
            val providerValid = providerName != null && !providerName.isBlank()
            // Example: message_text "Hi from {{provider_name}}" with provider_name "Clinic"
            // becomes "Hi from Clinic". A blank provider leaves the text unchanged.
            if (originalMessage != null && !originalMessage.isBlank() && providerValid) {
                actionDataObj.put(
                    "message_text",
                    originalMessage.replace("{{provider_name}}", providerName)
                )
            }
        }
    }

    companion object {
    }
}
