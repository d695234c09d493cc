/*
 * Describes one gallery entry: its event id, file name, MIME type, subtitle and optional thumbnail
 * bytes.
 */
package com.belmeza.messenger.ui.media

data class MediaGalleryItem(
    val eventId: String,
    val fileName: String,
    val mimeType: String,
    val subtitle: String,
    val thumbnail: ByteArray?,
) {
    val isVideo get() = mimeType.startsWith("video/")
}
