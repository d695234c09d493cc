/*
 * Checks three pieces of the voice-note path: VoiceRecordingBuffer's tokened writes and WAV
 * output, VoiceSeekPosition's byte offsets, and how OfflineAsr rejects bad WAV input before
 * recognition. Each test builds its own 16-bit little-endian PCM bytes with the helpers here. The
 * buffer test walks one buffer through a fixed order of calls: read, pause, resume, close and wav.
 */
package com.belmeza.messenger

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** The rules voice notes rest on: the recording buffer, seek offsets, and OfflineAsr's WAV reading. */
@RunWith(AppHostRunner::class)
class VoiceRulesTest {
    /**
     * The Robolectric application; its filesDir is where OfflineAsr looks for the model files this
     * class creates.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Packs each value as a 16-bit little-endian sample, two bytes apiece; for example, samples(1,
     * -2) gives 01 00 FE FF.
     */
    private fun samples(vararg values: Int): ByteArray =
        ByteBuffer.allocate(values.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { values.forEach { putShort(it.toShort()) } }.array()

    @Test
    fun recordingBufferKeepsOneRecordingAcrossPauseAndDropsReadsThatStraddleIt() {
        val buffer = VoiceRecordingBuffer()
        // A token from beginRead() ties the write to the current recording session, so these 4
        // bytes (two samples) are kept.
        buffer.accept(samples(1, -2), 4, buffer.beginRead())
        // This token is taken before the pause, so the steps below can show that a read straddling
        // the pause is not kept.
        val before = buffer.beginRead()
        buffer.pause()
        assertNull(buffer.beginRead())
        // A write that arrives while paused is dropped and does not move the amplitude meter.
        buffer.accept(samples(9), 2, before)
        assertEquals(0f, buffer.amplitude)
        buffer.resume()
        // After resume, the pre-pause token no longer matches, so the -32768 sample is dropped;
        // the expected data on the assert below holds only 1, -2 and 3.
        buffer.accept(samples(-32_768), 2, before)
        buffer.accept(samples(3), 2, buffer.beginRead())
        // One byte is half a 16-bit sample, so the byte count is refused outright rather than
        // ignored.
        assertThrows(IllegalArgumentException::class.java) { buffer.accept(samples(4), 1, buffer.beginRead()) }
        // The WAV can only be produced once the buffer is closed.
        assertThrows(IllegalStateException::class.java) { buffer.wav() }
        buffer.close()
        // Writes after close are ignored whatever the token; sample 5 never reaches the data.
        buffer.accept(samples(5), 2, 0L)

        // Three kept samples make 6 data bytes after the 44-byte header.
        val wav = ByteBuffer.wrap(buffer.wav()).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(44 + 6, wav.capacity())
        // RIFF chunk size is 36 plus the data size: 36 + 6 = 42.
        assertEquals(42, wav.getInt(4))
        assertEquals(16_000, wav.getInt(24))
        // The data chunk size, at byte 40, counts only the sample bytes.
        assertEquals(6, wav.getInt(40))
        assertArrayEquals(samples(1, -2, 3), buffer.wav().copyOfRange(44, 50))

        // discard() drops what was written but still allows wav(), which then holds the header and
        // no samples.
        val dropped = VoiceRecordingBuffer().apply { accept(samples(7), 2, beginRead()); discard() }
        assertEquals(44, dropped.wav().size)
    }

    @Test
    fun seekOffsetsStayInsideTheDataOnWholeFrames() {
        // A negative position is clamped to the start of the data.
        assertEquals(0, VoiceSeekPosition.byteOffset(-50, 16_000, 1, 64_000))
        // 1_000 ms at 16 kHz is 16_000 frames; at 2 bytes per mono frame that is 32_000 bytes.
        assertEquals(32_000, VoiceSeekPosition.byteOffset(1_000, 16_000, 1, 64_000))
        // 9_000 ms would be 288_000 bytes, so the offset is clamped to the 64_000-byte data size.
        assertEquals(64_000, VoiceSeekPosition.byteOffset(9_000, 16_000, 1, 64_000))
        // The last partial millisecond is reachable but never past the data.
        assertEquals(32_002, VoiceSeekPosition.byteOffset(1_001, 16_000, 1, 32_002))
        // Stereo frames are 4 bytes: 100 ms at 44.1 kHz is 4_410 frames, so 17_640 bytes, well
        // inside a data size that is not a whole number of frames.
        assertEquals(4 * 4_410, VoiceSeekPosition.byteOffset(100, 44_100, 2, 4 * 44_100 + 3))
        // This call with three channels is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { VoiceSeekPosition.byteOffset(0, 16_000, 3, 10) }
    }

    /**
     * Writes a 44-byte header: RIFF size 36 + data, a 16-byte fmt chunk, then format, channels,
     * rate, a byte rate and block align that assume 2 bytes per sample even when bits is changed,
     * bits, and the data size.
     */
    private fun wav(format: Int = 1, channels: Int = 1, rate: Int = 16_000, bits: Int = 16, data: ByteArray = samples(1, 2)): ByteArray =
        ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(format.toShort()).putShort(channels.toShort()).putInt(rate).putInt(rate * channels * 2)
            .putShort((channels * 2).toShort()).putShort(bits.toShort()).put("data".toByteArray()).putInt(data.size).array() + data

    @Test
    fun offlineAsrReadsOnlyPcm16WavsAndResamplesLinearly() {
        // The model as if downloaded (files of the expected sizes), so reading the WAV comes next.
        val model = File(app.filesDir, "asr/sherpa-onnx-whisper-tiny").apply { mkdirs() }
        // setLength gives each file its exact size without writing content, which is enough for
        // OfflineAsr to count the model as present.
        mapOf("tiny-encoder.int8.onnx" to 12_937_772L, "tiny-decoder.int8.onnx" to 89_855_401L, "tiny-tokens.txt" to 816_730L)
            .forEach { (name, size) -> RandomAccessFile(File(model, name), "rw").use { it.setLength(size) } }
        val asr = OfflineAsr(app)
        // Returns the message of the IllegalArgumentException that transcribe throws; the progress
        // callback does nothing.
        fun failure(wav: ByteArray) = assertThrows(IllegalArgumentException::class.java) {
            asr.transcribe("event", wav, Locale.ENGLISH) {}
        }.message
        // Forty bytes is shorter than the 44-byte header, so the input is reported as damaged.
        assertEquals("Повреждённое голосовое сообщение", failure(wav().copyOfRange(0, 40)))
        // Byte 8 starts the WAVE tag; changing it makes the header unrecognised, reported as
        // damaged.
        assertEquals("Повреждённое голосовое сообщение", failure(wav().also { it[8] = 'X'.code.toByte() }))
        // Format code 3 is IEEE float in the WAV standard, not integer PCM, so the format is
        // refused.
        assertEquals("Формат голосового сообщения не поддерживается", failure(wav(format = 3)))
        // 8-bit samples are refused; only 16-bit PCM passes.
        assertEquals("Формат голосового сообщения не поддерживается", failure(wav(bits = 8)))
        // A stereo frame is 4 bytes, so 2 data bytes hold no whole frame and the note counts as
        // empty.
        assertEquals("Голосовое сообщение не содержит аудио", failure(wav(channels = 2, data = samples(1))))
        // A good stereo 48 kHz note reaches the recognizer, which (a stand-in) hears nothing: not cached.
        assertEquals("Речь в сообщении не распознана", failure(wav(channels = 2, rate = 48_000, data = samples(1, 3, 5, 7))))
        // A failed recognition leaves no cached text under the event key.
        assertNull(asr.cached("event"))

        // resample is private, so it is reached by reflection with its (FloatArray, Int, Int)
        // signature.
        val resample = OfflineAsr::class.java.getDeclaredMethod("resample", FloatArray::class.java, Integer.TYPE, Integer.TYPE)
            .apply { isAccessible = true }
        fun resampled(source: FloatArray, from: Int, to: Int) = (resample.invoke(asr, source, from, to) as FloatArray).toList()
        // 48 kHz to 16 kHz keeps every third position: from nine samples, indices 0, 3 and 6.
        assertEquals(listOf(0f, 3f, 6f), resampled(FloatArray(9) { it.toFloat() }, 48_000, 16_000))
        // Doubling the rate interpolates between neighbours (0, 0.5, 1) and holds the last sample
        // at 1 instead of running past the input.
        assertEquals(listOf(0f, 0.5f, 1f, 1f), resampled(floatArrayOf(0f, 1f), 8_000, 16_000))
        // Even a one-sample input downsampled by three yields one output sample, not an empty
        // array.
        assertEquals(1, resampled(floatArrayOf(0.25f), 48_000, 16_000).size)
    }
}
