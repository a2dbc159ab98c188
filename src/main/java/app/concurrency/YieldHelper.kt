/*
 * Yields the current coroutine by suspending it and dispatching it again. It uses
 * kotlinx.coroutines internals that are reachable only because the visibility checks are
 * suppressed.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.concurrency

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.YieldContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.internal.DispatchedContinuation
import kotlinx.coroutines.internal.yieldUndispatched

internal object YieldHelper {
    suspend fun yieldSuspending(): Unit = suspendCoroutineUninterceptedOrReturn sc@{ uCont ->
        val context = uCont.context
        // Throws if the job is already cancelled, so a cancelled coroutine never yields.
        context.ensureActive()
        // Without a DispatchedContinuation there is no dispatcher to yield to, so the call returns
        // Unit at once and does not suspend.
        val cont = uCont.intercepted() as? DispatchedContinuation<Unit> ?: return@sc Unit
        if (cont.dispatcher.isDispatchNeeded(context)) {
            cont.dispatchYield(context, Unit)
        } else {
            // The yield context records whether the dispatch ended up unconfined
            val yieldContext = YieldContext()
            cont.dispatchYield(context + yieldContext, Unit)
            // An unconfined dispatcher does not re-queue the continuation. yieldUndispatched then
            // decides between suspending and carrying on with Unit.
            if (yieldContext.dispatcherWasUnconfined) {
                return@sc if (cont.yieldUndispatched()) COROUTINE_SUSPENDED else Unit
            }
        }
        COROUTINE_SUSPENDED
    }
}
