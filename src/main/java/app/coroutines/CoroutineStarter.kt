/*
 * Starts coroutines through their context's interceptor with cancellable resumption. Any exception
 * thrown while starting goes to a continuation instead of the caller.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalCoroutinesApi::class)

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.resumeCancellableWith

internal object CoroutineStarter {
    fun startCoroutineSafely(body: Continuation<Unit>, stCont: Continuation<*>) {
        try {
            body.intercepted().resumeCancellableWith(Result.success(Unit))
        } catch (e: Throwable) {
            // The failure is delivered to stCont, not to body, so whoever awaits stCont sees the
            // exception.
            stCont.resumeWithException(e)
        }
    }

    fun <R, T> startCoroutineCancellable(
        block: suspend R.() -> T,
        receiver: R,
        completion: Continuation<T>,
        onCancellation: ((cause: Throwable) -> Unit)? = null
    ): Unit =
        try {
            // The coroutine is created without interception and then wrapped by the context's
            // dispatcher before its first resume. onCancellation is passed straight through to
            // resumeCancellableWith.
            block.createCoroutineUnintercepted(receiver, completion)
                .intercepted()
                .resumeCancellableWith(Result.success(Unit), onCancellation)
        } catch (e: Throwable) {
            completion.resumeWithException(e)
        }
}
