package com.belmeza.messenger.history

/** Allows one session start at a time and rejects work from before a revocation. */
class HistoryTransferSessionOwner {
    var generation = 0L
        private set
    var starting = false
        private set
    var sessionId: String? = null
        private set
    var closed = false
        private set

    val busy: Boolean
        get() = starting || sessionId != null

    /**
     * Returns a fresh token, or null when closed or already starting or holding a session.
     */
    fun reserve(): Long? {
        if (closed || busy) return null
        generation += 1
        starting = true
        return generation
    }

    fun current(token: Long): Boolean = !closed && token == generation

    fun attach(token: Long, id: String): Boolean {
        // Rejects a token made stale by invalidate or a newer reserve.
        if (!current(token) || !starting) return false
        sessionId = id
        starting = false
        return true
    }

    /** Returns the previously attached session id, if one was attached. */
    fun invalidate(close: Boolean = false): String? {
        val active = sessionId
        // Bumping generation makes every outstanding token fail current().
        generation += 1
        starting = false
        sessionId = null
        // Once closed, stays closed; later calls with close false do not reopen.
        closed = closed || close
        return active
    }
}
