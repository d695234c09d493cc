/*
 * Immutable settings state for cache retention: device, policy, busy and failure flags, remaining
 * bytes.
 */
package com.belmeza.messenger.ui.settings.cache

data class CacheRetentionState(
    val deviceId: String? = null,
    val policy: CacheRetentionPolicy = CacheRetentionPolicy(),
    val busy: Boolean = false,
    val failed: Boolean = false,
    val remainingBytes: Long = 0L,
    val overLimit: Boolean = false,
)
