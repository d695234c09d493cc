/*
 * Checks the attachment code's rules without the UI, each test building its input in memory.
 * AttachmentStager is checked refusing or staging documents served by TestDocuments into a staging
 * directory. decodeAttachmentThumbnail is checked against the type and size it is given,
 * boundedSampleSize for one decode factor, and hasExpectedAttachmentPreviewSignature for bytes or
 * a file against a declared type. The only state shared with the app is the staging directory
 * under the application's files directory, which the refusal test expects to stay empty.
 */
package com.belmeza.messenger

import android.graphics.Bitmap
import com.belmeza.messenger.attachment.AttachmentStageException
import com.belmeza.messenger.attachment.AttachmentStager
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** The rules the attachment jobs rest on: staging limits and metadata, the thumbnail codec's caps, the signature check. */
@RunWith(AppHostRunner::class)
class AttachmentRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dir = File(app.filesDir, "staging")
    /**
     * Every stage call below writes into dir, the directory the refusal test inspects afterwards.
     */
    private val stager = AttachmentStager(app.contentResolver, dir)

    @Test
    fun stagingRefusesEmptyOversizedAndDeniedDocumentsLeavingNoFile() {
        // Each pair is a document and the exception it must raise; the oversized one holds only 8
        // bytes, so its refusal rests on the size the provider reports.
        val refusals = listOf(
            TestDocuments.uri("empty", "text/plain", ByteArray(0), reportedSize = null) to AttachmentStageException.Empty::class,
            TestDocuments.uri("huge", "video/mp4", ByteArray(8), reportedSize = AttachmentStager.MAX_BYTES + 1) to AttachmentStageException.TooLarge::class,
            TestDocuments.uri("secret", "text/plain", ByteArray(8), denied = true) to AttachmentStageException.AccessDenied::class,
        )
        refusals.forEach { (uri, expected) ->
            val error = runCatching { stager.stage(uri, "c1") }.exceptionOrNull()
            // The !! turns a stage call that succeeds into a test failure, and the URI names the
            // document that got through.
            assertEquals(uri.toString(), expected, error!!::class)
        }
        assertEquals(0, dir.listFiles().orEmpty().size)
    }

    @Test
    fun stagingKeepsTheBytesAndFallsBackOnMissingMetadata() {
        // A blank name, an unknown type and a negative reported size each fall back: to file, to
        // application/octet-stream and to the 3 bytes actually copied.
        val staged = stager.stage(TestDocuments.uri(" ", "nonsense", "abc".toByteArray(), reportedSize = -1), "c1")
        assertEquals("file", staged.displayName)
        assertEquals("application/octet-stream", staged.mimeType)
        assertEquals(3L, staged.sizeBytes)
        assertEquals("abc", staged.file.readText())
        val long = stager.stage(TestDocuments.uri("x".repeat(300), "text/plain", "a".toByteArray()), "c1")
        assertEquals(240, long.displayName.length)
    }

    /**
     * Encodes a blank bitmap as JPEG at quality 50, giving real JPEG bytes for the codec and
     * signature checks.
     */
    private fun jpeg(width: Int, height: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 50, it)
    }.toByteArray()

    @Test
    fun thumbnailsAreCappedByTypeSizeAndDimensions() {
        val small = Base64.getEncoder().encodeToString(jpeg(40, 30))
        assertTrue(decodeAttachmentThumbnail(small, "image/jpeg")!!.isNotEmpty())
        // The same JPEG bytes give null when declared GIF or PNG.
        assertNull(decodeAttachmentThumbnail(small, "image/gif"))
        assertNull(decodeAttachmentThumbnail(small, "image/png"))
        assertNull(decodeAttachmentThumbnail("A".repeat(135_169), "image/jpeg"))
        // Each side may pass while the area does not.
        val png = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13) + "IHDR".toByteArray() +
            byteArrayOf(0, 0, 16, 0, 0, 0, 16, 0)
        assertNull(decodeAttachmentThumbnail(Base64.getEncoder().encodeToString(png), "image/png"))
        // For 4000 by 3000 and a bound of 1,000,000 pixels, a factor of 2 leaves 2000 by 1500, or
        // 3,000,000 pixels, while 4 leaves 1000 by 750, or 750,000, within the bound.
        assertEquals(4, boundedSampleSizeOf(4000, 3000, 1_000_000))
    }

    private fun boundedSampleSizeOf(w: Int, h: Int, max: Long) = com.belmeza.messenger.attachment.boundedSampleSize(w, h, max)

    @Test
    fun downloadsMustCarryTheirTypesSignature() {
        assertTrue(hasExpectedAttachmentPreviewSignature(jpeg(4, 4), "image/jpeg"))
        assertTrue(hasExpectedAttachmentPreviewSignature("RIFF....WAVEfmt ".toByteArray(), "audio/wav"))
        // Both RIFF strings begin alike; only the four characters after the size field differ, so
        // WEBP declared as audio/wav is refused.
        assertFalse(hasExpectedAttachmentPreviewSignature("RIFF....WEBPVP8 ".toByteArray(), "audio/wav"))
        assertFalse(hasExpectedAttachmentPreviewSignature(byteArrayOf(0xFF.toByte(), 0xE0.toByte()), "audio/mpeg"))
        // A file that does not exist gives false instead of an exception.
        assertFalse(hasExpectedAttachmentPreviewSignature(File(app.cacheDir, "missing"), "image/png"))
    }
}
