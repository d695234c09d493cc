package com.belmeza.messenger

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import org.robolectric.Robolectric

/** The documents a system picker would hand over: content:// Uris with a name, a size and bytes. */
class TestDocuments : ContentProvider() {
    /**
     * reportedSize may be null or differ from bytes.size; denied makes openFile fail.
     */
    class Doc(val mime: String?, val bytes: ByteArray, val reportedSize: Long?, val denied: Boolean)

    companion object {
        /**
         * The map lives in the companion, so every provider instance sees it; a later uri() with
         * the same name replaces the Doc.
         */
        private val docs = mutableMapOf<String, Doc>()

        fun uri(name: String, mime: String?, bytes: ByteArray, reportedSize: Long? = bytes.size.toLong(), denied: Boolean = false): Uri {
            Robolectric.setupContentProvider(TestDocuments::class.java, "test.documents")
            docs[name] = Doc(mime, bytes, reportedSize, denied)
            // The name is encoded, so lastPathSegment decodes it back to the map key; for example,
            // "a b.pdf" becomes "a%20b.pdf" in the Uri and "a b.pdf" again when read.
            return Uri.parse("content://test.documents/${Uri.encode(name)}")
        }
    }

    /**
     * getValue throws NoSuchElementException for a name that was never registered.
     */
    private fun doc(uri: Uri) = docs.getValue(uri.lastPathSegment!!)

    override fun onCreate() = true
    override fun getType(uri: Uri) = doc(uri).mime
    /**
     * Returns one row with the display name and the reported size, whatever the projection,
     * selection or order asked for.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(uri.lastPathSegment, doc(uri).reportedSize)) }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val doc = doc(uri)
        // A denied document fails the way a Uri without a read grant does.
        if (doc.denied) throw SecurityException("no grant")
        // Each open writes the bytes to a fresh cache file, so every reader starts at byte zero.
        val file = File.createTempFile("doc", ".bin", context!!.cacheDir).apply { writeBytes(doc.bytes) }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * Writes are not supported: insert returns no Uri, and delete and update touch no rows.
     */
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
