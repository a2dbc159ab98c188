/*
 * Runs a suspend block right away on the calling thread, without going through a dispatcher. Its
 * outcome, whether a value or an exception, ends up on the completion continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext

internal object UndispatchedStarter {
    fun <R, T> startCoroutineUndispatched(
        block: suspend R.() -> T,
        receiver: R,
        completion: Continuation<T>
    ) {
        // Registers the coroutine with the debug probes; every later resume goes through
        // mCompletion.
        val mCompletion = probeCoroutineCreated(completion)
        val result = try {
            val context = completion.context
            // Installs the completion context's thread-context elements for the synchronous part
            // of the block. The finally restores them even when the block throws.
            val oldValue = updateThreadContext(context, null)
            try {
                block.startCoroutineUninterceptedOrReturn(receiver, mCompletion)
            } finally {
                restoreThreadContext(context, oldValue)
            }
        } catch (e: Throwable) {
            // A throw before the first suspension completes the coroutine exceptionally instead of
            // propagating to the caller.
            mCompletion.resumeWithException(e)
            return
        }
        // A value returned without suspending is delivered here. If the block suspended, it
        // resumes mCompletion itself later.
        if (result !== COROUTINE_SUSPENDED) mCompletion.resume(result as T)
    }
}
