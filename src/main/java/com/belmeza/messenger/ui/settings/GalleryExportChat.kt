/*
 * Chat identity and category that decide whether media is auto-saved.
 */
package com.belmeza.messenger.ui.settings

data class GalleryExportChat(
    val id: String,
    val title: String,
    val kind: DownloadChat,
)
