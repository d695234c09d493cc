/*
 * Stores per-scope gallery auto-save settings and export markers in one private SharedPreferences
 * file. Every key starts with a SHA-256 hex digest of the scope. A chat's own peer mode overrides
 * its category flag, and allows() combines the two. The done markers let exported() and record()
 * track finished events.
 */
package com.belmeza.messenger.ui.settings

import android.content.Context
import androidx.core.content.edit
import java.security.MessageDigest

/**
 * Produces 64 lowercase hex characters, so raw scopes, ids and events are not written into
 * preference keys.
 */
fun galleryDigest(value: String): String = MessageDigest.getInstance("SHA-256")
    .digest(value.toByteArray(Charsets.UTF_8))
    .joinToString("") { "%02x".format(it) }

class GalleryAutoSaveStore(context: Context, private val scope: String) {
    private val storage = context.applicationContext
        .getSharedPreferences("gallery_auto_save", Context.MODE_PRIVATE)
    /**
     * The digest prefix keeps settings for different scopes apart inside the one shared file.
     */
    private val prefix = "${galleryDigest(scope)}_"

    init {
        require(scope.isNotBlank())
    }

    fun category(kind: DownloadChat): Boolean = kind != DownloadChat.UNKNOWN &&
        storage.getBoolean("${prefix}kind_${kind.name}", false)

    /**
     * If the key is missing or the stored name matches no constant, valueOf throws and runCatching
     * returns INHERIT.
     */
    fun peer(id: String): GalleryPeerMode = runCatching {
        GalleryPeerMode.valueOf(
            storage.getString("${prefix}peer_${galleryDigest(id)}", GalleryPeerMode.INHERIT.name)
                .orEmpty()
        )
    }.getOrDefault(GalleryPeerMode.INHERIT)

    fun allows(chat: GalleryExportChat): Boolean = when (peer(chat.id)) {
        GalleryPeerMode.INHERIT -> category(chat.kind)
        GalleryPeerMode.SAVE -> true
        GalleryPeerMode.SKIP -> false
    }

    fun saveCategory(kind: DownloadChat, enabled: Boolean) {
        require(kind != DownloadChat.UNKNOWN)
        storage.edit { putBoolean("${prefix}kind_${kind.name}", enabled) }
    }

    fun savePeer(id: String, mode: GalleryPeerMode) {
        storage.edit { putString("${prefix}peer_${galleryDigest(id)}", mode.name) }
    }

    fun exported(event: String): Boolean = storage.getBoolean("${prefix}done_${galleryDigest(event)}", false)
    /**
     * commit() writes synchronously and returns whether the write succeeded, so the caller can
     * treat a false result as failure.
     */
    fun record(event: String): Boolean = storage.edit().putBoolean("${prefix}done_${galleryDigest(event)}", true).commit()
    /**
     * Hashes the scope and the event together, so the same event in another scope gives a
     * different key.
     */
    fun key(event: String): String = galleryDigest("$scope:$event")
}
