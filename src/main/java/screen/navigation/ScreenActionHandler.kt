/*
 * Carries out a screen-navigation action. It optionally validates the current form, notifies the
 * activity, and resolves the target screen by identifier. It then either lets a pre-navigation
 * handler take over or navigates itself. The data provider supplies the activity, navigator and
 * form controller, and the request builder supplies the request used to load the screen. Forwarded
 * URL request parameters go along with the push.
 */
package screen.navigation

import app.api.ApiManager
import app.navigation.FormController
import app.navigation.ScreenNavigator
import app.ui.TdLog
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.MainActivity as MainActivity2
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.FieldViewHelper
import com.gardafen.members.sdk.utils.JsonLists
import java.util.HashMap
import viewcontroller.ActionHandler
import viewcontroller.RequestBuilder
import viewcontroller.ViewControllerDataProvider

class ScreenActionHandler(
    private val action: Action,
    private val vcDataProvider: ViewControllerDataProvider,
    private val urlRequestBuilder: RequestBuilder,
    private val preNavigationHandler: ActionHandler
) : ActionExecutor {

    private fun getMainActivity(): MainActivity = vcDataProvider.activity
    private fun getNavigator(): ScreenNavigator = vcDataProvider.navigator
    private fun getAppContext(): MainActivity2 = vcDataProvider.appContext
    private fun getScreenManager(): FormController = vcDataProvider.viewController
    private fun getResponse(): ApiManager? = vcDataProvider.response


    override fun execute() {
        // Forward parameters are read before validation, so a parse error is logged even when
        // validation then stops the action.
        val forwardParams = getForwardedParams(action)
        if (action.needsValidation) {
            if (!getScreenManager().validateFields()) {
                return
            }
        }
        // Reached only when validation passes or is not required.
        getMainActivity().onBeforeNavigation()

        val result = FieldViewHelper.loadScreenByIdentifier(
            getAppContext(),
            action.value,
            urlRequestBuilder.getOrCreateRequest(),
            getResponse(),
            action.data,
        )
        if (result != null) {
            TdLog.infoChunked(this, " found screen for identifier: ${action.value}, name: ${result.screen.name}, progress: ${result.screen.progress}, controller: ${result.screen.osController}")
            // A true result means the pre-navigation step took over; it pushes the screen when done.
            if (preNavigationHandler.handleAction(action, result, Runnable { getNavigator().pushScreenWithCallback(result, true, null, forwardParams) })) {
                TdLog.infoChunked(this, " screen action pre-navigation handled: ${action.preNavigation}")
                return
            }
            // A screen with progress 0, opened while a modal is showing, closes that modal instead
            // of being pushed.
            if (result.screen.progress == 0 && getMainActivity().rootNavigator.hasModal()) {
                getMainActivity().rootNavigator.dismissModal()
            } else {
                getNavigator().pushScreenWithCallback(result, true, null, forwardParams)
            }
        } else {
            TdLog.error(this, " ERROR: no screen found for identifier: ${action.value}")
        }
    }

    private fun getForwardedParams(action: Action): HashMap<String, Any>? {
        // Parameters are forwarded only when preNavigation contains this marker and the data holds
        // url_request_data; any conversion error is logged, and null is returned.
        if (action.preNavigation.contains("TDActionNavForwardUrlRequestParams")) {
            val values = action.data
            if (values != null && values.has("url_request_data")) {
                try {
                    return JsonLists.toMap(action.data.optJSONObject("url_request_data"))
                } catch (e: Exception) {
                    TdLog.error(this, "getForwardedParams error: ${e.message}")
                }
            }
        }
        return null
    }

}
