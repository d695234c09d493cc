/*
 * Transcribes voice messages on the device with a Whisper tiny model run through sherpa-onnx, and
 * caches each transcript in shared preferences under its event id. A transcription call returns a
 * cached text at once; otherwise it downloads any missing model files, reporting percent progress,
 * decodes the 16-bit PCM WAV into mono floats, resamples them to 16 kHz and runs a recognizer that
 * is built and released within that call. Model files count as installed only when their byte
 * length equals the expected size.
 */
package com.belmeza.messenger

import android.content.Context
import androidx.core.content.edit
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineWhisperModelConfig
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale

class OfflineAsr(context: Context) {
    private val applicationContext = context.applicationContext
    private val modelDirectory = File(applicationContext.filesDir, MODEL_DIRECTORY)
    /**
     * Maps event id to transcript text; entries are written only after a non-empty result.
     */
    private val cache = applicationContext.getSharedPreferences("voice_transcripts_v2", Context.MODE_PRIVATE)

    /**
     * Returns null both when no entry exists and when the stored text is blank after trimming.
     */
    fun cached(eventId: String): String? = cache.getString(eventId, null)?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Progress is reported only while model files are being downloaded; parsing and decoding
     * failures surface as IllegalArgumentException.
     */
    fun transcribe(eventId: String, wav: ByteArray, locale: Locale, progress: ProgressListener): String {
        cached(eventId)?.let { return it }
        ensureModel(progress)
        val parsed = parsePcm16Wav(wav)
        // For example, a 48 kHz recording is reduced to one third of its samples, and a 16 kHz
        // recording is passed through unchanged.
        val samples = if (parsed.sampleRate == WHISPER_SAMPLE_RATE) parsed.samples else resample(parsed.samples, parsed.sampleRate, WHISPER_SAMPLE_RATE)
        // A two- or three-letter code such as "en" is passed to Whisper as is; an empty language,
        // as in Locale.ROOT, falls back to "ru".
        val language = locale.language.lowercase(Locale.ROOT).takeIf { it.length in 2..3 } ?: "ru"
        val feature = FeatureConfig(sampleRate = WHISPER_SAMPLE_RATE, featureDim = 80)
        val whisper = OfflineWhisperModelConfig(encoder = File(modelDirectory, ENCODER.name).absolutePath, decoder = File(modelDirectory, DECODER.name).absolutePath, language = language, task = "transcribe", tailPaddings = 1000)
        // Thread count follows the core count but is clamped, so 8 cores give 4 threads and 1 core
        // gives 2.
        val model = OfflineModelConfig(tokens = File(modelDirectory, TOKENS.name).absolutePath, whisper = whisper, numThreads = Runtime.getRuntime().availableProcessors().coerceIn(2, 4), provider = "cpu", modelType = "whisper")
        val config = OfflineRecognizerConfig(featConfig = feature, modelConfig = model)
        val recognizer = OfflineRecognizer(config = config)
        val stream = recognizer.createStream()
        // The finally block frees the native stream and recognizer even when decoding throws.
        val text = try {
            stream.acceptWaveform(samples, WHISPER_SAMPLE_RATE)
            recognizer.decode(stream)
            recognizer.getResult(stream).text.trim()
        } finally { stream.release(); recognizer.release() }
        // An empty result is not cached, so a later call decodes the message again.
        if (text.isEmpty()) throw IllegalArgumentException("Речь в сообщении не распознана")
        cache.edit { putString(eventId, text) }
        return text
    }

    /**
     * Requires every model file to exist with exactly its expected size; the locale does not
     * affect the result.
     */
    fun isInstalled(locale: Locale): Boolean = MODEL_FILES.all { file -> File(modelDirectory, file.name).let { it.isFile && it.length() == file.expectedBytes } }

    private fun ensureModel(progress: ProgressListener) {
        modelDirectory.mkdirs()
        // Starts from the bytes of files that are already complete, so progress resumes rather
        // than restarting; with only the encoder present it begins near 12%.
        var done = MODEL_FILES.sumOf { file -> File(modelDirectory, file.name).takeIf { it.length() == file.expectedBytes }?.length() ?: 0L }
        MODEL_FILES.forEach { file ->
            val target = File(modelDirectory, file.name)
            if (target.length() == file.expectedBytes) return@forEach
            // Download into a ".part" file and only move it into place once its size matches.
            val temporary = File(modelDirectory, file.name + ".part")
            // Removes any leftover partial file so the download always starts from an empty file.
            temporary.delete()
            download("$MODEL_BASE_URL/${file.name}", temporary) { current ->
                progress.onProgress(((done + current) * 100 / MODEL_TOTAL_BYTES).toInt().coerceIn(0, 100))
            }
            if (temporary.length() != file.expectedBytes) throw IllegalArgumentException("ASR-модель загружена не полностью")
            if (target.exists()) target.delete()
            if (!temporary.renameTo(target)) throw IllegalArgumentException("Не удалось установить ASR-модель")
            // Adds the expected size rather than the measured one; the check above makes them
            // equal.
            done += file.expectedBytes
        }
        progress.onProgress(100)
    }

    private fun download(url: String, target: File, onBytes: (Long) -> Unit) {
        // Allows 20 seconds to connect and 120 seconds between reads.
        val connection = (URL(url).openConnection() as HttpURLConnection).apply { connectTimeout = 20_000; readTimeout = 120_000; instanceFollowRedirects = true; setRequestProperty("User-Agent", "NativeMessenger/0.7.84") }
        try {
            connection.connect()
            if (connection.responseCode !in 200..299) throw IllegalArgumentException("Сервер Whisper-модели вернул HTTP ${connection.responseCode}")
            // Reports the running byte total after each read of up to 128 KiB, and syncs the file
            // to disk before the caller checks its length.
            connection.inputStream.buffered().use { input -> target.outputStream().use { output -> val data = ByteArray(128 * 1024); var sent = 0L; while (true) { val count = input.read(data); if (count < 0) break; output.write(data, 0, count); sent += count; onBytes(sent) }; output.fd.sync() } }
        } finally { connection.disconnect() }
    }

    private fun parsePcm16Wav(wav: ByteArray): WavData {
        // Requires at least a standard 44-byte header with the RIFF and WAVE tags.
        if (wav.size < 44 || wav.decodeToString(0, 4) != "RIFF" || wav.decodeToString(8, 12) != "WAVE") throw IllegalArgumentException("Повреждённое голосовое сообщение")
        val input = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        var offset = 12; var format = 0; var sampleRate = 0; var channels = 0; var bits = 0; var dataOffset = -1; var dataSize = 0
        // Walk the RIFF chunks until the "data" chunk, picking up the "fmt " fields on the way.
        while (offset + 8 <= wav.size) {
            val id = wav.decodeToString(offset, offset + 4)
            val size = input.getInt(offset + 4)
            // A negative or overrunning chunk size ends the walk; if no data chunk was reached
            // yet, the format check below rejects the file.
            if (size < 0 || offset + 8L + size > wav.size) break
            if (id == "fmt ") { format = input.getShort(offset + 8).toInt() and 0xffff; channels = input.getShort(offset + 10).toInt() and 0xffff; sampleRate = input.getInt(offset + 12); bits = input.getShort(offset + 22).toInt() and 0xffff }
            else if (id == "data") { dataOffset = offset + 8; dataSize = size; break }
            // Chunks of odd size are followed by a pad byte, so a 7-byte chunk advances the offset
            // by 16.
            offset += 8 + size + (size and 1)
        }
        if (format != 1 || channels !in 1..2 || bits != 16 || sampleRate <= 0 || dataOffset < 0) throw IllegalArgumentException("Формат голосового сообщения не поддерживается")
        // Trailing bytes that do not fill a whole frame are ignored; 1001 stereo data bytes give
        // 250 frames.
        val frames = dataSize / (channels * 2)
        if (frames <= 0) throw IllegalArgumentException("Голосовое сообщение не содержит аудио")
        val samples = FloatArray(frames); var at = dataOffset
        // Channels are averaged into one sample and scaled by 32768, so -32768 maps to -1.0.
        repeat(frames) { index -> var total = 0; repeat(channels) { total += input.getShort(at).toInt(); at += 2 }; samples[index] = (total.toFloat() / channels / 32768f).coerceIn(-1f, 1f) }
        return WavData(sampleRate, samples)
    }

    private fun resample(samples: FloatArray, sourceRate: Int, targetRate: Int): FloatArray {
        if (samples.isEmpty() || sourceRate == targetRate) return samples
        // The output length scales by the rate ratio, so 22050 samples at 22050 Hz become 16000 at
        // 16 kHz.
        val size = (samples.size.toLong() * targetRate / sourceRate).coerceAtLeast(1L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        val result = FloatArray(size)
        val step = sourceRate.toDouble() / targetRate.toDouble()
        // Linear interpolation between neighbouring source samples.
        for (index in result.indices) { val position = index * step; val left = position.toInt().coerceIn(0, samples.lastIndex); val right = (left + 1).coerceAtMost(samples.lastIndex); val fraction = (position - left).toFloat(); result[index] = samples[left] * (1f - fraction) + samples[right] * fraction }
        return result
    }

    private data class ModelFile(val name: String, val expectedBytes: Long)
    private data class WavData(val sampleRate: Int, val samples: FloatArray)
    fun interface ProgressListener { fun onProgress(percent: Int) }

    private companion object {
        const val WHISPER_SAMPLE_RATE = 16_000
        const val MODEL_DIRECTORY = "asr/sherpa-onnx-whisper-tiny"
        const val MODEL_BASE_URL = "https://huggingface.co/csukuangfj/sherpa-onnx-whisper-tiny/resolve/main"
        val ENCODER = ModelFile("tiny-encoder.int8.onnx", 12_937_772L)
        val DECODER = ModelFile("tiny-decoder.int8.onnx", 89_855_401L)
        val TOKENS = ModelFile("tiny-tokens.txt", 816_730L)
        val MODEL_FILES = listOf(ENCODER, DECODER, TOKENS)
        /**
         * Used as the denominator when converting downloaded bytes to a percentage.
         */
        val MODEL_TOTAL_BYTES = MODEL_FILES.sumOf { it.expectedBytes }
    }
}
