/*
 * Holds a download switch, a byte limit, and media-type and chat-kind flags that all default to
 * true.
 */
package com.belmeza.messenger.ui.settings

data class DownloadProfile(
    val enabled: Boolean,
    val maxBytes: Long,
    val images: Boolean = true,
    val videos: Boolean = true,
    val audio: Boolean = true,
    val direct: Boolean = true,
    val groups: Boolean = true,
    val channels: Boolean = true,
)
