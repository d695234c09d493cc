package com.belmeza.messenger.update

internal class UpdateEntryGate(
    private val clock: () -> Long = System::currentTimeMillis,
    private val foregroundThresholdMs: Long = 15 * 60 * 1_000L,
) {
    private var backgroundedAt: Long? = null
    private var started = false
    private var sequence = 0L

    // Returns a new sequence number on the first start or after a long enough stay in background, else null.
    @Synchronized
    fun onForeground(): Long? {
        val now = clock()
        val fresh = if (!started) {
            true
        } else {
            // Without a recorded background time this is false, so repeated foreground calls stay
            // null.
            backgroundedAt?.let { now - it >= foregroundThresholdMs } == true
        }
        started = true
        // Cleared so the next fresh result needs another background period first.
        backgroundedAt = null
        return if (!fresh) null else ++sequence
    }

    @Synchronized
    fun onBackground() {
        backgroundedAt = clock()
    }
}
