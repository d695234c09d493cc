/*
 * Decides whether a media attachment may download automatically by combining a per-network
 * profile, global data preferences, the current network class and the chat kind. network
 * classifies the active connection and chat maps a kind string, and allows checks these one gate
 * at a time, returning false at the first one that fails.
 */
package com.belmeza.messenger.ui.settings

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.belmeza.messenger.data.DataPreferences

object AutoDownloadPolicy {
    fun allows(
        profile: DownloadProfile,
        global: DataPreferences,
        network: DownloadNetwork,
        chat: DownloadChat,
        mime: String,
        size: Long?
    ): Boolean {
        // A missing or non-positive size is refused, and so is a size above the limit: with
        // maxBytes at 5 MiB, 6 MiB fails while exactly 5 MiB passes.
        if (!profile.enabled || network == DownloadNetwork.UNKNOWN || size == null || size <= 0L || size > profile.maxBytes) return false
        // Both MOBILE and ROAMING also need the global mobile-data switch.
        if (network != DownloadNetwork.WIFI && !global.useMobileData) return false
        val chatAllowed = when (chat) {
            DownloadChat.UNKNOWN -> false
            DownloadChat.DIRECT -> profile.direct
            DownloadChat.GROUP -> profile.groups
            DownloadChat.CHANNEL -> profile.channels
        }
        if (!chatAllowed) return false
        // A media kind must be enabled in both the profile and the global preferences; any other
        // MIME type never downloads automatically.
        return when {
            mime.startsWith("image/") -> profile.images && global.autoDownloadImages
            mime.startsWith("video/") -> profile.videos && global.autoDownloadVideo
            mime.startsWith("audio/") -> profile.audio && global.autoDownloadAudio
            else -> false
        }
    }

    fun network(context: Context): DownloadNetwork {
        val manager = context.getSystemService(ConnectivityManager::class.java)
            ?: return DownloadNetwork.UNKNOWN
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
            ?: return DownloadNetwork.UNKNOWN
        // A network that is not validated counts as UNKNOWN, which allows always rejects.
        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return DownloadNetwork.UNKNOWN
        // Wi-Fi is checked first, so a network with both Wi-Fi and cellular transports counts as
        // WIFI.
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return DownloadNetwork.WIFI
        if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return DownloadNetwork.UNKNOWN
        return if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)) {
            DownloadNetwork.MOBILE
        } else {
            DownloadNetwork.ROAMING
        }
    }

    /**
     * Only exact lowercase matches are recognised; any other string becomes UNKNOWN and is
     * rejected by allows.
     */
    fun chat(kind: String): DownloadChat = when (kind) {
        "direct" -> DownloadChat.DIRECT
        "group" -> DownloadChat.GROUP
        "channel" -> DownloadChat.CHANNEL
        else -> DownloadChat.UNKNOWN
    }
}
