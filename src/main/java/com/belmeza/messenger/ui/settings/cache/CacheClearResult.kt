package com.belmeza.messenger.ui.settings.cache

/**
 * What a clear or prune removed, what is left, how many deletions failed, and the rescan after it.
 */
data class CacheClearResult(
    val removedBytes: Long,
    val retainedBytes: Long,
    val failedFiles: Int,
    val after: CacheInventory,
)
