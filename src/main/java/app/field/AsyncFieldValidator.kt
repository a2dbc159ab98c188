package app.field

import android.os.Handler
import android.os.Looper
import android.util.Pair
import app.api.ApiClient
import app.navigation.FormController
import com.gardafen.members.sdk.SdkCore as MembersSdk
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.utils.FieldUtils
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class AsyncFieldValidator(
    private val tdField: FormField,
    private val formState: FormController?,
    private val onPreValidation: (id: Long, value: String) -> Unit,
    private val onFailedToValidate: (id: Long, errorMessage: String?) -> Unit,
    private val onValidationSuccess: (id: Long, errorMessage: String?) -> Unit,
    private val onValidationError: (id: Long, errorMessage: String?) -> Unit
) {
    companion object {

        // This is an executor of 1 thread, which means that it can process 1 thing at a time,
        // multiple things can get queued, and 1 thread chugs through all of the things
        // in order. It is shared by all validators and created on first use.
        private val executor: ExecutorService by lazy {
            // Core size 0 with a 3-second keep-alive: the single thread exits when idle and is
            // recreated on the next task. The queue is unbounded, so tasks are never rejected and
            // never run in parallel.
            ThreadPoolExecutor(
                0,
                1,
                3L,
                TimeUnit.SECONDS,
                LinkedBlockingQueue()
            )
        }


        private fun handleResponse(response: Pair<*, *>, validator: AsyncFieldValidator, callingRequestID: Long) {
            // The first element must be a Boolean, or the cast throws. True means the call
            // completed, and the stored message decides between error and success.
            if (response.first as Boolean) {
                if (validator.errorMessage != null) {
                    validator.onValidationError(callingRequestID, validator.errorMessage)
                } else {
                    validator.onValidationSuccess(callingRequestID, null)
                }
            } else {
                // Replaces any earlier message, so getErrorMessage returns this generic text after
                // a failed call.
                validator.errorMessage = MembersSdk.sdkHelper.getLocalizedString("Your request could not be completed. Please try again.")
                validator.onFailedToValidate(callingRequestID, validator.errorMessage)
            }
        }

        private fun runValidation(validator: AsyncFieldValidator, value: String, callingRequestID: Long) {
            val data = HashMap<String, Any?>()
            data["field_name"] = validator.tdField.name
            data["value"] = value
            data["type"] = validator.tdField.type
            if (validator.tdField.screen != null) {
                data["screen_name"] = validator.tdField.screen.name
            }
            val session = MembersSdk.currentSession
            if(session != null){
                data["logged_in_member_id"] = session.memberID
            }
            if (validator.formState != null && validator.formState.formState.values.containsKey("member_id")) {
                data["member_id"] = validator.formState.formState.values["member_id"]
            }

            if (validator.tdField.action != null) {
                if (validator.tdField.action.data != null) {
                    FieldUtils.copyInto(data, validator.tdField.action.data)
                }
            }
            val actionUrl: String
            // A custom endpoint is used only for actions of type "url".
            actionUrl = if (validator.tdField.action != null && validator.tdField.action.type == "url") {
                validator.tdField.action.value
            } else {
                "/field_validation"
            }
            // Blocks the executor thread; later validations wait in the queue until it returns.
            val response = MembersSdk.httpClient.makeApiCall(ApiClient.HttpMethod.POST, actionUrl, data, false)
            // In the event the we have moved on from this form screen while the backgrounded validation
            // shenaniganery was processed, then the top screen won't be the form screen, so we should
            // ignore the rest of this
            val topScreen = validator.formState?.navigator?.getTopScreen()
            // Reference comparison. With no form state or no top screen, processing continues.
            if (topScreen != null && topScreen !== validator.formState) {
                return
            }

            // Skip results for values that are no longer current
            if (validator.lastValue.isEmpty() || validator.lastValue != value) {
                return
            }

            if (validator.latestRequestId != callingRequestID) {
                //    If we have the RequestID, and the Current ID isn't equal to it, then
                //    we shouldn't move this value anywhere. We have a newer request. Since this is a backgrounded
                //    thread, it can finish much after the current form screen has gone away, so we need to account for that
                return
            }
            // Written on the executor thread and read on the main thread in handleResponse.
            validator.errorMessage = ApiClient.extractErrorMessage(response)
            // A successful response may still carry an error message
            validator.mainHandler.post { handleResponse(response, validator, callingRequestID) }
        }
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var lastValue: String = ""
    private var errorMessage: String? = null
    private var latestRequestId: Long = 0

    fun getErrorMessage(): String? {
        return errorMessage
    }

    fun onTextChanged(text: String?) {
        if (tdField.params != null && tdField.params.contains("TDFieldOptionAsyncValidation")) {
            // Clearing this makes any in-flight result fail the check in runValidation and lets
            // identical text be revalidated.
            lastValue = ""

            if (text == null || text.isEmpty()) {
                // This handler also carries posted handleResponse calls, so clearing it drops
                // pending results too.
                mainHandler.removeCallbacksAndMessages(null)
                return
            }
            mainHandler.removeCallbacksAndMessages(null)
            scheduleValidation(text)
        }
    }

    fun validateAsync(value: String) {
        // Each call gets a new id. Only the request with the latest id may deliver a result.
        latestRequestId++
        val callingRequestID = latestRequestId

        onPreValidation(callingRequestID, value)

        // Set on the main thread before queuing, so validateIfChanged skips the same text while
        // it is in flight.
        lastValue = value
        executor.execute { AsyncFieldValidator.runValidation(this@AsyncFieldValidator, value, callingRequestID) }
    }

    fun validateIfChanged(text: String?) {
        if (text != null && !text.isEmpty() && text != lastValue) {
            validateAsync(text)
        }
    }

    /**
     * Debounce: each change cancels the earlier pending check. Keys typed 300 ms apart validate
     * only the final text, 750 ms after the last key.
     */
    fun scheduleValidation(text: String?, delayMS: Long = 750) {
        mainHandler.postDelayed({validateIfChanged(text)}, delayMS)
    }
}
