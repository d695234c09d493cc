package com.belmeza.messenger.ui.settings.cache

/**
 * The cached files of one scan.
 */
class CacheInventory(val entries: List<CacheEntry>) {
    /**
     * Sums every entry on each read. An empty scan gives 0.
     */
    val bytes: Long get() = entries.sumOf { it.bytes }

    /**
     * Gives 0 when no entry has that kind.
     */
    fun bytes(kind: CacheMediaKind): Long = entries.filter { it.kind == kind }.sumOf { it.bytes }
}
