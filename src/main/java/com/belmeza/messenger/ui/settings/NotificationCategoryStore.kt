/*
 * Keeps per-category and per-peer notification modes in the app-private messenger_preferences
 * file, and prefixes every key with a SHA-256 hex digest of the device id so each device's
 * settings stay apart. Reads go through mode(), which returns a default when a key is missing or
 * holds an unparsable name: ALERT for categories, INHERIT for peers. resolve() passes both levels
 * to CategoryNotificationPolicy, together with the global preferences and syncedMute.
 */
package com.belmeza.messenger.ui.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.belmeza.messenger.data.NotificationPreferences
import java.security.MessageDigest

class NotificationCategoryStore(
    context: Context,
    deviceId: String
) {
    private val storage: SharedPreferences = context.applicationContext.getSharedPreferences(
        "messenger_preferences",
        Context.MODE_PRIVATE
    )
    /**
     * Peer keys take the form notification_modes_<digest>_peer_<digest>, and each digest is 64 hex
     * characters.
     */
    private val prefix = "notification_modes_${deviceId.digest()}_"

    init {
        require(deviceId.isNotBlank())
    }

    fun category(kind: DownloadChat) = mode(
        key = "kind_${kind.name}",
        fallback = NotificationMode.ALERT
    )

    fun peer(id: String) = mode(
        key = "peer_${id.digest()}",
        fallback = NotificationMode.INHERIT
    )

    fun saveCategory(kind: DownloadChat, mode: NotificationMode) {
        // UNKNOWN categories and INHERIT modes are rejected, so a stored category value is always
        // a concrete mode.
        require(kind != DownloadChat.UNKNOWN && mode != NotificationMode.INHERIT)
        storage.edit { putString("$prefix${"kind_${kind.name}"}", mode.name) }
    }

    fun savePeer(id: String, mode: NotificationMode) {
        require(id.isNotBlank())
        storage.edit {
            val key = "$prefix${"peer_${id.digest()}"}"
            // Saving INHERIT deletes the entry, so peer() falls back to INHERIT.
            if (mode == NotificationMode.INHERIT) remove(key) else putString(key, mode.name)
        }
    }

    fun resolve(
        global: NotificationPreferences,
        kind: DownloadChat,
        peer: String,
        syncedMute: Boolean = false
    ) = CategoryNotificationPolicy.resolve(
        global = global,
        category = category(kind),
        peer = peer(peer),
        syncedMute = syncedMute
    )

    private fun mode(key: String, fallback: NotificationMode) = runCatching {
        NotificationMode.valueOf(storage.getString("$prefix$key", fallback.name).orEmpty())
    }.getOrDefault(fallback)

    private fun String.digest() = MessageDigest.getInstance("SHA-256")
        .digest(toByteArray())
        .joinToString("") { "%02x".format(it) }
}
