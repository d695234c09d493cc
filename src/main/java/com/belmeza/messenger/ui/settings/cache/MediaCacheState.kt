/*
 * An immutable snapshot for the cache screen, whose defaults describe an idle state with an empty
 * inventory.
 */
package com.belmeza.messenger.ui.settings.cache

data class MediaCacheState(
    val inventory: CacheInventory = CacheInventory(emptyList()),
    val busy: Boolean = false,
    val failed: Boolean = false,
    val result: CacheClearResult? = null,
    val thumbnailBytes: Long = 0L,
)
