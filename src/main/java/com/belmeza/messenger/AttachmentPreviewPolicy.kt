/*
 * Checks whether an attachment's MIME type allows preview and whether the file's first bytes fit
 * that type. The file overload filters by type, existence and non-zero length, reads up to 64
 * bytes, and passes them to the byte overload, which compares fixed signatures or ASCII tags for
 * each type.
 */
package com.belmeza.messenger

import java.io.File
import java.io.FileInputStream
import java.io.IOException

private val SUPPORTED_AUDIO_PREVIEW_MIMES = setOf(
    "audio/mpeg",
    "audio/wav",
    "audio/aac",
    "audio/mp4",
    "audio/ogg"
)

private val SUPPORTED_FULL_PREVIEW_MIMES = SUPPORTED_AUDIO_PREVIEW_MIMES + setOf(
    "image/jpeg",
    "image/png",
    "image/webp",
    "video/mp4",
    "video/webm"
)

private const val PREVIEW_SIGNATURE_BYTES = 64

fun isPreviewableAudioMime(mime: String): Boolean = mime in SUPPORTED_AUDIO_PREVIEW_MIMES

@Throws(IOException::class)
fun hasExpectedAttachmentPreviewSignature(file: File, mime: String): Boolean {
    if (mime !in SUPPORTED_FULL_PREVIEW_MIMES || !file.isFile || file.length() <= 0L) return false
    // The return false inside these inline lambdas exits the whole function, and use still closes
    // the stream first; one read may fill fewer than 64 bytes, so only the bytes actually read are
    // kept.
    val bytes = FileInputStream(file).use { input ->
        ByteArray(PREVIEW_SIGNATURE_BYTES).let { buffer ->
            val count = input.read(buffer)
            if (count <= 0) return false
            buffer.copyOf(count)
        }
    }
    return hasExpectedAttachmentPreviewSignature(bytes, mime)
}

fun hasExpectedAttachmentPreviewSignature(bytes: ByteArray, mime: String): Boolean =
    when (mime) {
        "image/jpeg" -> bytes.matches(0xFF, 0xD8, 0xFF)
        "image/png" -> bytes.matches(0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
        "image/webp" -> bytes.ascii(0, 4) == "RIFF" && bytes.ascii(8, 12) == "WEBP"
        "video/mp4", "audio/mp4" -> bytes.ascii(4, 8) == "ftyp"
        "video/webm" -> bytes.matches(0x1A, 0x45, 0xDF, 0xA3)
        "audio/mpeg" -> bytes.ascii(0, 3) == "ID3" || bytes.isMpegSync()
        "audio/wav" -> bytes.ascii(0, 4) == "RIFF" && bytes.ascii(8, 12) == "WAVE"
        "audio/ogg" -> bytes.ascii(0, 4) == "OggS"
        "audio/aac" -> bytes.isMpegSync()
        else -> false
    }

private fun ByteArray.matches(vararg values: Int): Boolean {
    if (size < values.size) return false
    return values.indices.all { index ->
        this[index].toInt() and 0xFF == values[index]
    }
}

/**
 * Needs 0xFF and then a byte with its top four bits set: FF FB passes, FF E0 fails.
 */
private fun ByteArray.isMpegSync(): Boolean =
    size >= 2 && this[0].toInt() and 0xFF == 0xFF && this[1].toInt() and 0xF0 == 0xF0

private fun ByteArray.ascii(start: Int, endExclusive: Int): String {
    if (start < 0 || endExclusive > size || start > endExclusive) return ""
    return String(this, start, endExclusive - start, Charsets.US_ASCII)
}
