package live

import app.api.ApiClient
import app.api.ApiError
import app.api.ApiRequest
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.utils.JsonLists

/**
 * Fetches what a live-socket frame announced: posts the request's params, with the action's data,
 * to the action's URL off the main thread, and hands the answer to the callback on the main thread.
 * Without an action nothing is fetched.
 */
class LiveMessageFetchTask(
    private val activity: MainActivity,
    private val action: Action?,
    request: ApiRequest,
    private val callback: LiveMessagingCallback
) {
    private val params = HashMap(request.params)

    fun run() {
        val url = action?.value ?: return
        action.data?.let { params.putAll(JsonLists.toMap(it)) }
        Thread {
            val result = SdkCore.httpClient.makeApiCall(ApiClient.HttpMethod.POST, url, params, false)
            activity.runOnUiThread {
                val answer = result.second
                if (result.first == true && answer != null) {
                    callback.onSuccess(answer)
                } else {
                    callback.onFailure(answer as? ApiError ?: ApiError(500, ApiClient.extractErrorMessage(result)))
                }
            }
        }.start()
    }
}
