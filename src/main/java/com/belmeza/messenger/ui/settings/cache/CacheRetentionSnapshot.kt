package com.belmeza.messenger.ui.settings.cache

/** Immutable view of the private policy and ownership ledger. */
data class CacheRetentionSnapshot(
    val policy: CacheRetentionPolicy = CacheRetentionPolicy(),
    val ownership: Map<String, OwnedCacheEntry> = emptyMap(),
)
