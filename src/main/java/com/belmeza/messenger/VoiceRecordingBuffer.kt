/*
 * Collects 16 kHz mono 16-bit PCM for one recording and turns it into a WAV byte array once the
 * recording is closed. A reader calls beginRead to get a generation token, then passes that token
 * to accept along with each chunk. Pause, resume and close each bump the generation, so chunks
 * read under an older token are dropped. All state is guarded by the instance lock, and wav may
 * only be called after close.
 */
package com.belmeza.messenger

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.max

/** Generation-fenced in-memory PCM for one active voice recording. */
internal class VoiceRecordingBuffer {

    companion object {
        const val SAMPLE_RATE = 16_000
        /**
         * Bytes per second of mono 16-bit audio: 16,000 × 2 = 32,000.
         */
        private const val BYTE_RATE = SAMPLE_RATE * Short.SIZE_BYTES
    }

    private var pcm = PcmOutputStream()
    private var generation = 0L
    private var paused = false
    private var closed = false
    private var peak = 0f

    @get:Synchronized
    val isPaused: Boolean
        get() = paused

    @get:Synchronized
    val elapsedMs: Long
        get() = pcm.size().toLong() * 1_000L / BYTE_RATE

    /** Peak, not average, of the last accepted chunk. */
    @get:Synchronized
    val amplitude: Float
        get() = if (paused || closed) 0f else peak

    @Synchronized
    fun beginRead(): Long? = if (paused || closed) null else generation

    @Synchronized
    fun pause() {
        if (closed || paused) return
        paused = true
        peak = 0f
        // Invalidates tokens handed out before the pause, so a read already in flight is
        // discarded.
        generation++
    }

    @Synchronized
    fun resume() {
        if (closed || !paused) return
        paused = false
        generation++
    }

    @Synchronized
    fun accept(bytes: ByteArray, count: Int, readGeneration: Long?) {
        // Rejects odd or out-of-range counts with IllegalArgumentException, even when the chunk
        // would be dropped anyway.
        require(count >= 0 && count <= bytes.size && count % Short.SIZE_BYTES == 0) {
            "Invalid PCM16 byte count"
        }
        if (closed || paused || readGeneration != generation) return
        var maximum = 0
        // Samples are little-endian: the low byte is masked and the high byte supplies the sign
        // after toShort, so bytes 0x00 and 0x80 give -32768 and a peak of 1.0.
        for (index in 0 until count step Short.SIZE_BYTES) {
            val low = bytes[index].toInt() and 0xff
            val high = bytes[index + 1].toInt() shl Byte.SIZE_BITS
            maximum = max(maximum, abs((low or high).toShort().toInt()))
        }
        pcm.write(bytes, 0, count)
        // Scaled into 0..1; an empty chunk sets the peak to 0.
        peak = maximum.toFloat() / 32_768f
    }

    @Synchronized
    fun close() {
        // Stored samples are kept so wav can still read them; repeat calls just bump the
        // generation again.
        closed = true
        peak = 0f
        generation++
    }

    @Synchronized
    fun discard() {
        close()
        // After discard, wav returns a header with a data length of zero.
        pcm = PcmOutputStream()
    }

    @Synchronized
    fun wav(): ByteArray {
        check(closed) { "Finish recording before reading WAV" }
        val dataLength = pcm.size()
        // A 44-byte RIFF header with a RIFF size of data + 36, a 16-byte fmt chunk, PCM format 1,
        // one channel, 32,000 bytes/s, block align 2 and 16 bits per sample.
        val header =
            ByteBuffer
                .allocate(44)
                .order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".toByteArray(Charsets.US_ASCII))
                .putInt(dataLength + 36)
                .put("WAVEfmt ".toByteArray(Charsets.US_ASCII))
                .putInt(16)
                .putShort(1)
                .putShort(1)
                .putInt(SAMPLE_RATE)
                .putInt(BYTE_RATE)
                .putShort((Short.SIZE_BYTES).toShort())
                .putShort(16)
                .put("data".toByteArray(Charsets.US_ASCII))
                .putInt(dataLength)
                .array()
        return header + pcm.copyInto(ByteArray(dataLength), 0)
    }

    private class PcmOutputStream : ByteArrayOutputStream() {
        /**
         * Reads the stream's protected buf and count fields directly, copying only the bytes
         * actually written.
         */
        fun copyInto(destination: ByteArray, offset: Int): ByteArray =
            buf.copyInto(destination = destination, destinationOffset = offset, startIndex = 0, endIndex = count)
    }
}
