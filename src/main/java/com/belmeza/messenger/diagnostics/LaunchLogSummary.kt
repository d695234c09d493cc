/*
 * Value holder for one log's id, start time, byte size and active flag.
 */
package com.belmeza.messenger.diagnostics

data class LaunchLogSummary(
    val id: String,
    val startedAtMs: Long,
    val sizeBytes: Long,
    val active: Boolean
)
