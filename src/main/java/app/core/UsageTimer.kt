/*
 * Sums only the spans during which at least one user is connected and reports when that total
 * reaches two minutes.
 */
package app.core

import app.ui.TdLog
import java.util.concurrent.TimeUnit

// Accrues time only while at least one user is connected.
internal class UsageTimer {

    private var connectionCount = 0
    private var accruedMillis = 0L
    /**
     * Zero means nobody is connected and the clock is stopped.
     */
    private var lastConnectedAt = 0L

    private fun updateAccruedTime() {

        if (lastConnectedAt > 0L) {

            val now = System.currentTimeMillis()

            accruedMillis += now - lastConnectedAt
            // Moving the start forward keeps later calls from counting the same span twice.
            lastConnectedAt = now

            val seconds = TimeUnit.MILLISECONDS.toSeconds(accruedMillis)
            TdLog.debug(this, "Time counted, current accrued time (seconds): $seconds")
        }
    }

    fun isLimitReached() : Boolean {

        updateAccruedTime()

        // Whole minutes are compared, so 119999 ms rounds down to 1 and the limit is not reached.
        return TimeUnit.MILLISECONDS.toMinutes(accruedMillis) >= 2
    }

    fun onUserConnected() {
        ++connectionCount

        TdLog.debug(this, "User connected, current count is $connectionCount")

        if (connectionCount == 1) {
            lastConnectedAt = System.currentTimeMillis()
        }
    }

    fun onUserDisconnected() {

        --connectionCount

        TdLog.debug(this, "User disconnected, current count is $connectionCount")

        // The last departure banks the open span, then stops the clock.
        if (connectionCount == 0) {
            updateAccruedTime()
            lastConnectedAt = 0
        }
    }
}
