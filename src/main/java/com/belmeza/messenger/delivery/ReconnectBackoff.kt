package com.belmeza.messenger.delivery

/**
 * The wait before the next connection attempt: it doubles from [initialMillis] up to [maxMillis]
 * with each attempt that failed to connect; an attempt that connected, or reset(), starts over.
 */
internal class ReconnectBackoff(
    private val initialMillis: Long = 1_000,
    private val maxMillis: Long = 30_000,
) {
    private var failures = 0

    @Synchronized
    fun reset() {
        failures = 0
    }

    @Synchronized
    fun afterAttempt(connected: Boolean): Long {
        // A connected attempt starts over, so it returns the initial wait.
        if (connected) failures = 0
        // The shift is capped at 16 so it cannot overflow. After 3 failures the wait is 1,000 shl
        // 3 = 8,000 ms, and from 5 failures on it is 30,000.
        val delay = (initialMillis shl failures.coerceAtMost(16)).coerceAtMost(maxMillis)
        failures++
        return delay
    }
}
