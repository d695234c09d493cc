/*
 * Storage operations for one export. GalleryExportTransaction calls find first, then create only
 * when nothing was found, then write and publish. Each may throw IOException.
 */
package com.belmeza.messenger.ui.settings

import java.io.File
import java.io.IOException

interface GalleryExportBackend {
    @Throws(IOException::class)
    fun find(key: String, mime: String): GalleryExportRecord?
    @Throws(IOException::class)
    fun create(key: String, mime: String): GalleryExportRecord
    @Throws(IOException::class)
    fun write(record: GalleryExportRecord, source: File)
    @Throws(IOException::class)
    fun publish(record: GalleryExportRecord)
}
