package com.belmeza.messenger.ui.settings.cache

import java.io.File

/**
 * One cached file as scanned: size, modification time, file key and detected kind.
 */
data class CacheEntry(
    val file: File,
    val bytes: Long,
    val modified: Long,
    val identity: String?,
    val kind: CacheMediaKind,
)
