/*
 * Runs one gallery export as a synchronized sequence that can safely run more than once. A
 * recorded event returns at once. Otherwise an existing entry is reused or a new one created, then
 * the file is written, the entry published, and completion recorded. SecurityException maps to
 * DENIED, and any other exception to FAILED.
 */
package com.belmeza.messenger.ui.settings

import java.io.File

object GalleryExportTransaction {
    @Synchronized
    fun execute(
        key: String,
        mime: String,
        source: File,
        backend: GalleryExportBackend,
        recorded: () -> Boolean,
        record: () -> Boolean,
    ): GalleryExportResult = try {
        if (recorded()) GalleryExportResult.ALREADY_SAVED
        else {
            val existing = backend.find(key, mime)
            when {
                // The entry is already published, so only the local record is written and the file
                // is not copied again.
                existing != null && !existing.pending ->
                    if (record()) GalleryExportResult.ALREADY_SAVED else GalleryExportResult.FAILED
                else -> {
                    // Reusing a pending entry avoids creating a duplicate for the same key.
                    val entry = existing ?: backend.create(key, mime)
                    backend.write(entry, source)
                    backend.publish(entry)
                    if (record()) GalleryExportResult.SAVED else GalleryExportResult.FAILED
                }
            }
        }
    } catch (_: SecurityException) { GalleryExportResult.DENIED }
    catch (_: Exception) { GalleryExportResult.FAILED }
}
