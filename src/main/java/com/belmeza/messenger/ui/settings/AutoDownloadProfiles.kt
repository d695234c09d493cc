/*
 * Keeps one auto-download profile per network in shared preferences, with nine values stored under
 * keys prefixed "autodownload_<network>_". read fills in defaults for missing keys and clamps the
 * size limit, while save validates a profile and writes all its keys in one edit.
 */
package com.belmeza.messenger.ui.settings

import android.content.Context
import androidx.core.content.edit

class AutoDownloadProfiles(context: Context) {
    private val storage = context.applicationContext.getSharedPreferences(
        "messenger_preferences",
        Context.MODE_PRIVATE
    )

    fun read(network: DownloadNetwork): DownloadProfile {
        val prefix = "autodownload_${network.name.lowercase()}_"
        // ROAMING and UNKNOWN start disabled; WIFI and MOBILE start enabled.
        val defaultEnabled = network != DownloadNetwork.ROAMING && network != DownloadNetwork.UNKNOWN
        // The default limit is 20 MiB on Wi-Fi and 5 MiB elsewhere, and any stored value is
        // clamped to 1–100 MiB, so a stored 500 MiB reads back as 100 MiB.
        return DownloadProfile(
            enabled = storage.getBoolean("${prefix}enabled", defaultEnabled),
            maxBytes = storage.getLong("${prefix}max_bytes", if (network == DownloadNetwork.WIFI) 20 * MIB else 5 * MIB)
                .coerceIn(MIB, 100 * MIB),
            images = storage.getBoolean("${prefix}images", true),
            videos = storage.getBoolean("${prefix}videos", true),
            audio = storage.getBoolean("${prefix}audio", true),
            direct = storage.getBoolean("${prefix}direct", true),
            groups = storage.getBoolean("${prefix}groups", true),
            channels = storage.getBoolean("${prefix}channels", true)
        )
    }

    fun save(network: DownloadNetwork, profile: DownloadProfile) {
        // Unlike read, an out-of-range limit here throws IllegalArgumentException instead of being
        // clamped, and UNKNOWN can never be saved.
        require(network != DownloadNetwork.UNKNOWN && profile.maxBytes in MIB..100 * MIB)
        val prefix = "autodownload_${network.name.lowercase()}_"
        // The androidx edit block applies all eight puts together as one batch.
        storage.edit {
            putBoolean("${prefix}enabled", profile.enabled)
            putLong("${prefix}max_bytes", profile.maxBytes)
            putBoolean("${prefix}images", profile.images)
            putBoolean("${prefix}videos", profile.videos)
            putBoolean("${prefix}audio", profile.audio)
            putBoolean("${prefix}direct", profile.direct)
            putBoolean("${prefix}groups", profile.groups)
            putBoolean("${prefix}channels", profile.channels)
        }
    }

    companion object {
        /**
         * One mebibyte, 1,048,576 bytes.
         */
        const val MIB = 1024L * 1024L
    }
}
