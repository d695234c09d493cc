package com.belmeza.messenger.ui.settings.cache

/**
 * Chat categories with their own retention period.
 */
enum class CacheChatKind {
    /**
     * Declaration order fixes each constant's ordinal and its place in entries().
     */
    PRIVATE,
    GROUP,
    CHANNEL,
}
