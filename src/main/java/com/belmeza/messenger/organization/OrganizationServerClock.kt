/*
 * Estimates the current server time by adding the elapsed time since the last positive server
 * timestamp, and uses that estimate to test mute deadlines.
 */
package com.belmeza.messenger.organization

class OrganizationServerClock(private val elapsedMillis: () -> Long) {
    private var sample: Pair<Long, Long>? = null

    fun update(serverNowMs: Long) {
        if (serverNowMs > 0) sample = serverNowMs to elapsedMillis()
    }

    fun nowOrNull(): Long? {
        val (server, elapsed) = sample ?: return null
        val delta = elapsedMillis() - elapsed
        // A negative delta gives null instead of an earlier time.
        return if (delta < 0) null else server + delta
    }

    /**
     * A null deadline means not muted, and a null result means the time is unknown.
     */
    fun muted(untilMs: Long?): Boolean? =
        if (untilMs == null) false else nowOrNull()?.let { untilMs > it }
}
