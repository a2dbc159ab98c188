package live

import app.api.ApiError

/** The answer to a LiveMessageFetchTask, on the main thread. */
interface LiveMessagingCallback {
    fun onSuccess(response: Any)

    fun onFailure(error: ApiError)
}
