/*
 * Holds one log record (time in milliseconds, level, category, message and an optional error text)
 * as a serializable value.
 */
package com.belmeza.messenger.diagnostics

import kotlinx.serialization.Serializable

@Serializable
data class LogEntry(
    val timestampMs: Long,
    val level: String,
    val category: String,
    val message: String,
    val throwable: String? = null,
)
