package com.belmeza.messenger.ui.settings.cache

/** Persisted cache retention policy with a static default for each category. */
data class CacheRetentionPolicy(
    /** Maximum total size of retained cache in bytes. */
    val maximumBytes: Long = 512L * 1024 * 1024,
    val categoryDays: Map<CacheChatKind, Int> = CacheChatKind.entries.associateWith { 30 },
    val peers: Map<String, PeerCacheRetention> = emptyMap(),
) {
    /** Whether an exact peer override protects media from category expiry. */
    fun keepOffline(chatId: String): Boolean = peers[chatId]?.keepOffline == true

    /** Resolves the exact retention horizon for one owned cache record. */
    fun days(entry: OwnedCacheEntry): Int {
        // A peer override wins over the category value, and 30 days applies when neither is set.
        return peers[entry.chatId]?.days ?: categoryDays[entry.kind] ?: 30
    }

    /** Indicates whether last activity has exceeded the resolved horizon. */
    fun expired(entry: OwnedCacheEntry, now: Long): Boolean {
        val days = days(entry)
        // Zero or negative days never expire, and a lastUsed in the future never expires. With 30
        // days the horizon is 2,592,000,000 ms.
        return days > 0 && now >= entry.lastUsed && now - entry.lastUsed >= days.toLong() * 86_400_000L
    }

    /** Drops peer overrides for chats that are not in [chats]. */
    fun reconcile(chats: Set<String>): CacheRetentionPolicy {
        return copy(
            peers = buildMap {
                // Only overrides whose chat id is in the set are kept; an empty set removes all of
                // them.
                peers.forEach { (chatId, retention) -> if (chatId in chats) put(chatId, retention) }
            },
        )
    }
}
