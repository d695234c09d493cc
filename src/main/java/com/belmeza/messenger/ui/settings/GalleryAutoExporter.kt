/*
 * Copies a received media file into the device gallery for chats that allow auto-save. The export
 * runs only on Android 10 and later and only for the supported image and video types. The source
 * file is held under a MediaCacheLeases lease while it is checked and copied.
 * GalleryExportTransaction does the copy, using a per-event key and the store's recorded and
 * record callbacks.
 */
package com.belmeza.messenger.ui.settings

import android.content.Context
import android.os.Build
import com.belmeza.messenger.ui.settings.cache.MediaCacheLeases
import java.io.File
import java.util.Locale

class GalleryAutoExporter(
    context: Context,
    scope: String,
) {
    private val app = context.applicationContext
    private val store = GalleryAutoSaveStore(app, scope)

    fun export(
        chat: GalleryExportChat,
        event: String,
        source: File,
        mime: String,
    ): GalleryExportResult {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return GalleryExportResult.UNSUPPORTED
        }
        // These cases give SKIPPED rather than FAILED, because they come from policy or file type,
        // not from an error.
        if (event.isBlank() || !store.allows(chat) || extension(mime) == null) {
            return GalleryExportResult.SKIPPED
        }
        return MediaCacheLeases.acquire(source).use { lease ->
            lease.awaitReady()
            // Checked only after awaitReady returns. A missing or empty file fails without calling
            // the transaction, and use closes the lease on every path.
            if (!source.isFile || source.length() <= 0L) {
                GalleryExportResult.FAILED
            } else {
                GalleryExportTransaction.execute(
                    key = store.key(event),
                    mime = mime,
                    source = source,
                    backend = AndroidGalleryBackend(app),
                    recorded = { store.exported(event) },
                    record = { store.record(event) },
                )
            }
        }
    }

    companion object {
        /**
         * Locale.ROOT keeps the lowercasing independent of the device language. Any type not
         * listed here returns null, which makes export skip the file.
         */
        internal fun extension(mime: String): String? = when (mime.lowercase(Locale.ROOT)) {
            "image/jpeg" -> "jpg"
            "image/png" -> "png"
            "image/gif" -> "gif"
            "image/webp" -> "webp"
            "video/mp4" -> "mp4"
            "video/webm" -> "webm"
            else -> null
        }
    }
}
