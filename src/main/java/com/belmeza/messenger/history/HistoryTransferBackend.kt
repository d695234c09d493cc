package com.belmeza.messenger.history

/** Small calling contract for the history transfer engine. */
interface HistoryTransferBackend {
    /**
     * Each call returns a String result, not a typed value.
     */
    fun startImport(peer: LanHistoryPeer): String

    fun startExport(targetDeviceId: String, bindAddress: String): String

    fun confirm(sessionId: String, approved: Boolean): String

    /**
     * Looks up a session by the id returned from a start call.
     */
    fun status(sessionId: String): String

    fun cancel(sessionId: String): String

    fun capability(): String
}
