/*
 * Decides which connection state a banner shows. HEALTHY clears everything. AUTH_REQUIRED shows at
 * once and stays sticky until HEALTHY or reset. Other failures stay hidden as HEALTHY until they
 * have lasted graceMillis, and the Decision returns the wait left so the caller knows when to call
 * update again.
 */
package com.belmeza.messenger.ui.chat

internal class ConnectionBannerPolicy(
    private val graceMillis: Long = 1_200
) {
    enum class State { HEALTHY, CONNECTING, OFFLINE, AUTH_REQUIRED }

    data class Decision(val visibleState: State, val reevaluateAfterMillis: Long? = null)

    private var failureSince: Long? = null
    private var authenticationRequired = false

    fun update(state: State, nowMillis: Long): Decision {
        if (state == State.HEALTHY) {
            failureSince = null
            authenticationRequired = false
            return Decision(State.HEALTHY)
        }
        if (state == State.AUTH_REQUIRED) {
            authenticationRequired = true
            // Sets the failure start to a point the grace period has already passed.
            failureSince = nowMillis - graceMillis
            return Decision(State.AUTH_REQUIRED)
        }
        if (authenticationRequired) return Decision(State.AUTH_REQUIRED)
        // Failures shorter than the grace period stay hidden; the caller re-checks after the remaining time.
        val firstObservedAt = failureSince ?: nowMillis.also { failureSince = it }
        // With grace 1200 and a first failure at 1000, a call at 1500 leaves 700, so HEALTHY is
        // returned with a re-check in 700. A call at 2200 leaves 0, so the real state shows. If
        // the clock goes backwards, elapsed clamps to 0 and the full grace remains.
        val remaining = graceMillis - (nowMillis - firstObservedAt).coerceAtLeast(0)
        return if (remaining > 0) Decision(State.HEALTHY, remaining) else Decision(state)
    }

    fun reset() {
        failureSince = null
        authenticationRequired = false
    }
}
