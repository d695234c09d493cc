/*
 * Exports local files into the shared MediaStore gallery, putting each item in a video or image
 * collection and folder chosen by its MIME type and naming it after a caller key. The record id
 * carries the item's content URI string from one call to the next. Callers look up an existing
 * entry with find or insert a hidden pending one with create, copy the bytes in with write, and
 * then make the item visible with publish.
 */
package com.belmeza.messenger.ui.settings

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import java.io.IOException

internal class AndroidGalleryBackend(private val context: Context) : GalleryExportBackend {
    private val resolver: ContentResolver = context.contentResolver

    /**
     * Only MIME types starting with "video/" go to the video collection; every other type, audio
     * included, lands in the images collection.
     */
    private fun collection(mime: String): Uri = if (mime.startsWith("video/")) {
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    } else {
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    }

    private fun folder(mime: String): String = if (mime.startsWith("video/")) {
        "Movies/Native Messenger/"
    } else {
        "Pictures/Native Messenger/"
    }

    /**
     * For key "abc" this yields "nm-abc." followed by whatever GalleryAutoExporter.extension
     * returns for the MIME type.
     */
    private fun name(key: String, mime: String): String =
        "nm-$key.${GalleryAutoExporter.extension(mime)}"

    override fun find(key: String, mime: String): GalleryExportRecord? {
        val uri = collection(mime)
        val columns = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.IS_PENDING)
        val selection = "${MediaStore.MediaColumns.DISPLAY_NAME}=? AND " +
            "${MediaStore.MediaColumns.RELATIVE_PATH}=? AND " +
            "${MediaStore.MediaColumns.OWNER_PACKAGE_NAME}=?"
        // setIncludePending lets the query see rows still marked pending, so an interrupted export
        // is found again instead of being inserted twice; the owner-package filter limits matches
        // to rows this app inserted.
        resolver.query(
            MediaStore.setIncludePending(uri),
            columns,
            selection,
            arrayOf(name(key, mime), folder(mime), context.packageName),
            null
        )?.use { cursor ->
            if (!cursor.moveToFirst()) return null
            // The id is the collection URI with the row's _ID appended, and the pending flag is
            // true for any nonzero IS_PENDING.
            return GalleryExportRecord(
                ContentUris.withAppendedId(uri, cursor.getLong(0)).toString(),
                cursor.getInt(1) != 0
            )
        }
        // A null cursor throws instead of returning null, so a failed query is never mistaken for
        // "not found".
        throw IOException("Gallery query unavailable")
    }

    override fun create(key: String, mime: String): GalleryExportRecord {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name(key, mime))
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, folder(mime))
            // The row starts pending, which keeps it hidden from other apps until publish clears
            // the flag.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(collection(mime), values)
            ?: throw IOException("Gallery insertion failed")
        return GalleryExportRecord(uri.toString(), true)
    }

    override fun write(record: GalleryExportRecord, source: File) {
        // Mode "wt" truncates first, so rewriting a partly written item replaces its old bytes
        // instead of leaving stale data past the new end.
        val output = resolver.openOutputStream(Uri.parse(record.id), "wt")
            ?: throw IOException("Gallery output unavailable")
        output.use { destination -> source.inputStream().use { input -> input.copyTo(destination) } }
    }

    override fun publish(record: GalleryExportRecord) {
        val uri = Uri.parse(record.id)
        val values = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
        // Exactly one row must change; zero, for example after the row was deleted, counts as
        // failure.
        if (resolver.update(uri, values, null, null) != 1) {
            throw IOException("Gallery publication failed")
        }
    }
}
