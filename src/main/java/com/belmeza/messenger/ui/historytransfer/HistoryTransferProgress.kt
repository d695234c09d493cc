/*
 * Counts bytes, messages and chats moved so far against their totals, and derives a byte-based
 * fraction.
 */
package com.belmeza.messenger.ui.historytransfer

data class HistoryTransferProgress(
    val transferredBytes: Long,
    val totalBytes: Long,
    val transferredMessages: Int,
    val totalMessages: Int,
    val completedChats: Int,
    val totalChats: Int,
) {
    /**
     * A zero or negative total gives 0; for example, 150 of 100 bytes is clamped to 1.
     */
    val fraction: Float
        get() = if (totalBytes <= 0) 0f else (transferredBytes.toDouble() / totalBytes).toFloat().coerceIn(0f, 1f)
}
