/*
 * Per-peer retention settings, whose defaults leave days unset and keepOffline off.
 */
package com.belmeza.messenger.ui.settings.cache

data class PeerCacheRetention(
    val days: Int? = null,
    val keepOffline: Boolean = false,
)
