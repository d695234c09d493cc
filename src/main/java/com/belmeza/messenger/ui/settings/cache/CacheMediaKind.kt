package com.belmeza.messenger.ui.settings.cache

/**
 * Media kinds told apart by a cached file's header.
 */
enum class CacheMediaKind {
    /**
     * Declaration order fixes each constant's ordinal and its place in entries().
     */
    IMAGE,
    VIDEO,
    AUDIO,
    OTHER,
}
