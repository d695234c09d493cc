/*
 * Records a cached file tied to a chat, and matches counts it as unchanged only when size,
 * modification time and identity are all equal.
 */
package com.belmeza.messenger.ui.settings.cache

data class OwnedCacheEntry(
    val chatId: String,
    val kind: CacheChatKind,
    val bytes: Long,
    val modified: Long,
    val identity: String?,
    val lastUsed: Long,
) {
    fun matches(entry: CacheEntry) =
        bytes == entry.bytes && modified == entry.modified && identity == entry.identity
}
