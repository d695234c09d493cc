package com.belmeza.messenger.diagnostics

/**
 * One page of log entries.
 *
 *  - nextOffset is the position from which the following page is read.
 *  - endReached = true means no further pages are available.
 */
data class LogPage(
    val entries: List<LogEntry>,
    val nextOffset: Long,
    val endReached: Boolean,
)
