/*
 * Keeps per-video playback positions in private shared preferences, keyed by the SHA-256 hex of
 * the media id. Each value is stored as "position:savedAt". save evicts the oldest-saved entries
 * so that at most MAX_ENTRIES remain.
 */
package com.belmeza.messenger.ui.media

import android.content.Context
import java.security.MessageDigest

class VideoPositionStore(context: Context) {
    private val preferences = context.applicationContext
        .getSharedPreferences("video_positions", Context.MODE_PRIVATE)

    fun read(id: String): Long {
        val stored = preferences.getString(key(id), null) ?: return 0L
        // Malformed or out-of-range positions read as 0.
        return stored.substringBefore(':').toLongOrNull()
            ?.takeIf { it in 0..MAX_POSITION_MS }
            ?: 0L
    }

    fun save(id: String, positionMs: Long) {
        if (id.isBlank()) return
        val key = key(id)
        // Example: with 128 entries and a new key, 128 - 127 = 1 oldest entry is removed before
        // the new one is added. Entries with unparseable timestamps sort first.
        val all = preferences.all
        val editor = preferences.edit()
        // Drop the least recently saved entries so at most MAX_ENTRIES remain.
        all.entries
            .filter { it.key != key }
            .sortedBy { (it.value as? String)?.substringAfter(':')?.toLongOrNull() ?: 0L }
            .take((all.size - if (all.containsKey(key)) MAX_ENTRIES else MAX_ENTRIES - 1).coerceAtLeast(0))
            .forEach { editor.remove(it.key) }
        // Positions are clamped to 0..MAX_POSITION_MS, the same range read accepts.
        editor.putString(key, "${positionMs.coerceIn(0, MAX_POSITION_MS)}:${System.currentTimeMillis()}").apply()
    }

    private fun key(mediaId: String): String =
        MessageDigest.getInstance("SHA-256").digest(mediaId.toByteArray())
            .joinToString("") { "%02x".format(it) }

    companion object {
        /**
         * Seven days in milliseconds.
         */
        const val MAX_POSITION_MS = 7L * 24L * 60L * 60L * 1000L
        private const val MAX_ENTRIES = 128
    }
}
