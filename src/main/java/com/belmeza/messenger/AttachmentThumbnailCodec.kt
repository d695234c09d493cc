/*
 * Decodes a Base64 thumbnail string and returns the bytes only when the type is JPEG, PNG or WebP
 * and the image header declares a bounded size. Per-format parsers read width and height from the
 * header through small byte readers, without decoding pixels. The first decoded candidate that
 * passes every bound is returned, and anything else yields null.
 */
package com.belmeza.messenger

import java.util.Base64

private const val MAX_THUMBNAIL_BASE64_CHARS = 135_168
private const val MAX_THUMBNAIL_BYTES = 96 * 1024
private const val MAX_THUMBNAIL_DIMENSION = 4096
private const val MAX_THUMBNAIL_PIXELS = 16_000_000L

private val SUPPORTED_THUMBNAIL_MIMES = setOf("image/jpeg", "image/png", "image/webp")
private val SUPPORTED_IMAGE_MIMES = SUPPORTED_THUMBNAIL_MIMES
private val SUPPORTED_VIDEO_MIMES = setOf("video/mp4", "video/webm")
private val JPEG_SOF_MARKERS = setOf(
    0xC0, 0xC1, 0xC2, 0xC3, 0xC5, 0xC6, 0xC7,
    0xC9, 0xCA, 0xCB, 0xCD, 0xCE, 0xCF
)

fun decodeAttachmentThumbnail(encoded: String, mime: String): ByteArray? {
    if (mime !in SUPPORTED_THUMBNAIL_MIMES) return null
    if (encoded.isBlank() || encoded.length > MAX_THUMBNAIL_BASE64_CHARS) return null
    // The standard alphabet is tried first; the URL-safe one runs only if that fails to decode or
    // its bytes are rejected, because the sequence is lazy, and decode errors are swallowed.
    return sequenceOf(Base64.getDecoder(), Base64.getUrlDecoder())
        .mapNotNull { decoder -> runCatching { decoder.decode(encoded) }.getOrNull() }
        .firstOrNull { bytes ->
            if (bytes.isEmpty() || bytes.size > MAX_THUMBNAIL_BYTES) return@firstOrNull false
            val dimensions = safeImageDimensions(bytes, mime) ?: return@firstOrNull false
            val (width, height) = dimensions
            // The pixel cap is stricter than the side caps: 4096 by 4096 passes each side check
            // but gives 16,777,216 pixels, above 16,000,000, so it is rejected; the Long product
            // cannot overflow.
            width in 1..MAX_THUMBNAIL_DIMENSION &&
                height in 1..MAX_THUMBNAIL_DIMENSION &&
                width.toLong() * height <= MAX_THUMBNAIL_PIXELS
        }
}

fun isPreviewableAttachmentMime(mime: String): Boolean =
    mime in SUPPORTED_IMAGE_MIMES || mime in SUPPORTED_VIDEO_MIMES

private fun safeImageDimensions(bytes: ByteArray, mime: String): Pair<Int, Int>? =
    when (mime) {
        "image/png" -> pngDimensions(bytes)
        "image/webp" -> webpDimensions(bytes)
        "image/jpeg" -> jpegDimensions(bytes)
        else -> null
    }

private fun pngDimensions(bytes: ByteArray): Pair<Int, Int>? {
    val signature = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)
    if (bytes.size < 24 || !bytes.copyOfRange(0, 8).contentEquals(signature) || bytes.ascii(12, 16) != "IHDR") return null
    // Width is at offset 16 and height at 20, after the signature, chunk length and IHDR tag; a
    // value with the top bit set turns negative in toInt and then fails the range check.
    return (bytes.u32be(16) ?: return null).toInt() to (bytes.u32be(20) ?: return null).toInt()
}

private fun jpegDimensions(bytes: ByteArray): Pair<Int, Int>? {
    if (bytes.size < 4 || bytes.u8(0) != 0xFF || bytes.u8(1) != 0xD8) return null
    var index = 2
    // Walks the file segment by segment and skips 0xFF fill bytes; reaching end of image or start
    // of scan before a frame header gives null.
    while (index + 3 < bytes.size) {
        if (bytes.u8(index) != 0xFF) return null
        while (index < bytes.size && bytes.u8(index) == 0xFF) index++
        if (index >= bytes.size) return null
        val marker = bytes.u8(index++)
        if (marker == 0xD9 || marker == 0xDA) return null
        // RSTn and TEM markers carry no length field.
        if (marker in 0xD0..0xD7 || marker == 0x01) continue
        val segmentLength = bytes.u16be(index) ?: return null
        if (segmentLength < 2) return null
        // The length counts its own two bytes, so index plus length lands on the next marker: a
        // 16-byte APP0 segment whose length starts at index 4 moves index to 20.
        if (index + segmentLength > bytes.size) return null
        if (marker in JPEG_SOF_MARKERS && segmentLength >= 7) {
            // SOF payload: length, precision byte, then height and width.
            val height = bytes.u16be(index + 3) ?: return null
            val width = bytes.u16be(index + 5) ?: return null
            return width to height
        }
        index += segmentLength
    }
    return null
}

private fun webpDimensions(bytes: ByteArray): Pair<Int, Int>? {
    if (bytes.size < 30 || bytes.ascii(0, 4) != "RIFF" || bytes.ascii(8, 12) != "WEBP") return null
    // VP8X stores width and height minus one as 24-bit little-endian values, VP8L packs them as
    // two 14-bit fields minus one after its 0x2F byte, and VP8 keeps them in the low 14 bits after
    // the start code checked at 23 to 25.
    return when (bytes.ascii(12, 16)) {
        "VP8X" -> (bytes.u24le(24) + 1) to (bytes.u24le(27) + 1)
        "VP8L" -> {
            if (bytes.u8(20) != 0x2F) return null
            val bits = bytes.u32le(21)
            ((bits and 0x3FFF).toInt() + 1) to (((bits shr 14) and 0x3FFF).toInt() + 1)
        }
        "VP8 " -> {
            if (bytes.size < 30 || bytes.u8(23) != 0x9D || bytes.u8(24) != 0x01 || bytes.u8(25) != 0x2A) return null
            (bytes.u16le(26) and 0x3FFF) to (bytes.u16le(28) and 0x3FFF)
        }
        else -> null
    }
}

private fun ByteArray.ascii(start: Int, endExclusive: Int): String {
    if (endExclusive > size) return ""
    return String(this, start, endExclusive - start, Charsets.US_ASCII)
}

/**
 * Returns -1 past the end, so comparisons with real byte values fail instead of throwing.
 */
private fun ByteArray.u8(offset: Int): Int = getOrNull(offset)?.toInt()?.and(0xFF) ?: -1

private fun ByteArray.u16be(offset: Int): Int? =
    if (offset + 1 < size) (u8(offset) shl 8) or u8(offset + 1) else null

private fun ByteArray.u16le(offset: Int): Int =
    u8(offset) or (u8(offset + 1) shl 8)

private fun ByteArray.u24le(offset: Int): Int =
    u8(offset) or (u8(offset + 1) shl 8) or (u8(offset + 2) shl 16)

private fun ByteArray.u32be(offset: Int): Long? =
    if (offset + 3 < size) {
        ((u8(offset).toLong() shl 24) or
            (u8(offset + 1).toLong() shl 16) or
            (u8(offset + 2).toLong() shl 8) or
            u8(offset + 3).toLong())
    } else {
        null
    }

private fun ByteArray.u32le(offset: Int): Long =
    u8(offset).toLong() or
        (u8(offset + 1).toLong() shl 8) or
        (u8(offset + 2).toLong() shl 16) or
        (u8(offset + 3).toLong() shl 24)
