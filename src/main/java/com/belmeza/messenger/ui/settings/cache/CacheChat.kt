package com.belmeza.messenger.ui.settings.cache

/**
 * A chat as the cache retention settings list it; kind picks its category's retention.
 */
data class CacheChat(
    val id: String,
    val title: String,
    val kind: CacheChatKind,
)
