/*
 * Decodes a RIFF WAVE buffer once, at construction, keeping its 16-bit PCM samples, which must
 * have one or two channels. It plays them through a streaming AudioTrack. start() builds a track
 * and a Session whose worker thread writes volume-scaled chunks from the saved byte offset, then
 * polls the play head until the end. pause() and seek() stop that session and store a byte offset,
 * so the next start() resumes there. Worker callbacks go through report(), which posts to the main
 * looper and drops them once the session is stopped or replaced.
 */
package com.belmeza.messenger

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.PlaybackParams
import android.os.Handler
import android.os.Looper
import com.belmeza.messenger.data.SessionStore
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread

/**
 * Plays one PCM16 WAV through AudioTrack, written from a thread of its own, at a [speed] (1×, 1.5×,
 * 2×) and a [volume] in percent (50–200, applied to the samples). The listener is called on the
 * main thread.
 */
internal class VoicePlayer(wav: ByteArray) {
    /**
     * Worker callbacks arrive on the main thread; those fired by start, pause and seek run on
     * whichever thread called them.
     */
    interface Listener {
        fun onPlayingChanged(playing: Boolean)
        fun onProgress(positionMs: Long, durationMs: Long)
        fun onFinished()
        fun onError(message: String)
    }

    var listener: Listener? = null
    private val main = Handler(Looper.getMainLooper())
    private var sampleRate = 0
    private var channels = 0
    private val pcm: ByteArray

    init {
        // The "fmt " fields and the "data" chunk, walking the RIFF chunks.
        require(wav.size >= 12 && wav.decodeToString(0, 4) == "RIFF" && wav.decodeToString(8, 12) == "WAVE") { "Not a WAV" }
        val header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        var at = 12
        var bits = 0
        var data: ByteArray? = null
        while (at + 8 <= wav.size && data == null) {
            // The length is clamped to the bytes left, so an oversized or negative size field
            // cannot index past the buffer.
            val size = header.getInt(at + 4).coerceIn(0, wav.size - at - 8)
            when (wav.decodeToString(at, at + 4)) {
                "fmt " -> { channels = header.getShort(at + 10).toInt(); sampleRate = header.getInt(at + 12); bits = header.getShort(at + 22).toInt() }
                "data" -> data = wav.copyOfRange(at + 8, at + 8 + size)
            }
            // Chunks are padded to an even length: a 9-byte chunk advances 8 + 9 + 1 = 18 bytes.
            at += 8 + size + (size and 1)
        }
        // The loop stops at the first "data" chunk, so a "fmt " chunk placed after it is not read
        // and this check fails.
        require(bits == 16 && channels in 1..2 && sampleRate > 0 && data != null) { "Not a PCM16 WAV" }
        pcm = data
    }

    /**
     * Bytes per sample frame: 2 for mono, 4 for stereo.
     */
    private val frameBytes = channels * 2
    /**
     * Whole frames first, then milliseconds: 320,000 bytes of 16 kHz mono is 160,000 frames,
     * giving 10,000 ms.
     */
    val durationMs: Long = pcm.size / frameBytes * 1_000L / sampleRate

    /** Where the next start begins, in bytes of PCM. */
    private var offset = 0
    /**
     * The live session, or null while paused, stopped or finished; report() compares against it by
     * identity.
     */
    private var session: Session? = null

    var isPlaying = false
        private set

    /**
     * A new session gets the current speed right after it is built in start().
     */
    var speed = 1f
        set(value) {
            field = value
            session?.applySpeed()
        }

    /**
     * Percent, read by the worker for each chunk, so a change is heard from the next written
     * chunk.
     */
    var volume = SessionStore.DEFAULT_VOICE_VOLUME

    /**
     * While playing, this reads the track's play head; otherwise it reads the stored offset.
     */
    val positionMs: Long get() = (session?.position() ?: offset) / frameBytes * 1_000L / sampleRate

    /** Writes the PCM from [from] to [track] until it has played out or the session is stopped. */
    private inner class Session(val track: AudioTrack, val from: Int) {
        /**
         * Written by stop() on the caller's thread and read by the worker, hence volatile.
         */
        @Volatile var running = true

        /**
         * Start offset plus frames played: from 32,000 with a head of 8,000 mono frames gives
         * 48,000, capped at the PCM size.
         */
        fun position() = (from + track.playbackHeadPosition.toLong() * frameBytes).coerceAtMost(pcm.size.toLong()).toInt()

        /**
         * Any exception from the new playback parameters is dropped, so the track keeps its
         * previous speed.
         */
        fun applySpeed() = runCatching { track.playbackParams = PlaybackParams().allowDefaults().setSpeed(speed) }

        /**
         * The flag is cleared before the track is touched so that the worker's loops exit and its
         * queued reports are discarded; the worker releases the track.
         */
        fun stop() {
            running = false
            runCatching { track.pause(); track.flush() }
        }

        /**
         * The thread starts while the constructor runs, before start() assigns this object to
         * session.
         */
        val worker = thread(name = "voice-playback") {
            try {
                var at = from
                while (running && at < pcm.size) {
                    val count = minOf(CHUNK_BYTES, pcm.size - at)
                    val written = track.write(samples(at, count), 0, count)
                    check(written >= 0) { "AudioTrack write failed ($written)" }
                    // A short write only advances by what was queued; the rest is retried on the
                    // next pass.
                    at += written
                    report { listener?.onProgress(positionMs, durationMs) }
                }
                // Everything is queued but not yet heard, so this waits for the play head to reach
                // the end.
                while (running && position() < pcm.size) {
                    Thread.sleep(50)
                    report { listener?.onProgress(positionMs, durationMs) }
                }
                report {
                    session = null
                    // A natural end rewinds, so the next start() plays from the beginning; an
                    // error below keeps the offset.
                    offset = 0
                    isPlaying = false
                    listener?.onFinished()
                }
            } catch (error: Exception) {
                report {
                    session = null
                    isPlaying = false
                    listener?.onError(error.message ?: error.javaClass.simpleName)
                }
            } finally {
                track.release()
            }
        }

        /** Runs [block] on the main thread unless this session has ended by then. */
        private fun report(block: () -> Unit) {
            // Checked twice: at post time, and again on the main thread in case stop() or a newer
            // session came in meanwhile.
            if (running) main.post { if (session === this && running) block() }
        }
    }

    /** The PCM at [at], scaled to the volume (clipped at full scale). */
    private fun samples(at: Int, count: Int): ByteArray {
        val out = pcm.copyOfRange(at, at + count)
        // At 100% the copy is returned unscaled; e.g. at 200% a sample of 20,000 clips to 32,767,
        // and at 50% it becomes 10,000.
        if (volume == 100) return out
        val buffer = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN)
        for (index in 0 until count - 1 step 2) {
            buffer.putShort(index, (buffer.getShort(index) * volume / 100).coerceIn(-32_768, 32_767).toShort())
        }
        return out
    }

    fun start() {
        if (isPlaying) return
        // An offset at the end wraps to the start.
        if (offset >= pcm.size) offset = 0
        val track = try {
            AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(
                    AudioFormat.Builder().setSampleRate(sampleRate).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(if (channels == 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO).build(),
                )
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(CHUNK_BYTES * 2)
                .build()
                .also { it.play() }
        } catch (error: Exception) {
            // The exception message reaches the listener, if one is set; isPlaying stays false.
            return listener?.onError(error.message ?: error.javaClass.simpleName) ?: Unit
        }
        isPlaying = true
        session = Session(track, offset).also { it.applySpeed() }
        listener?.onPlayingChanged(true)
    }

    fun pause() {
        val current = session ?: return
        // The position is read before stop() flushes the track.
        offset = current.position()
        current.stop()
        session = null
        isPlaying = false
        listener?.onPlayingChanged(false)
        listener?.onProgress(positionMs, durationMs)
    }

    /** Moves to [positionMs] (clamped to the note), playing on from there if it plays. */
    fun seek(positionMs: Long) {
        val playing = isPlaying
        session?.stop()
        session = null
        isPlaying = false
        offset = VoiceSeekPosition.byteOffset(positionMs, sampleRate, channels, pcm.size)
        // this.positionMs means the property, not the parameter.
        if (playing) start() else listener?.onProgress(this.positionMs, durationMs)
    }

    fun release() {
        session?.stop()
        session = null
        isPlaying = false
        // With session null and the listener cleared, no later callback reaches anyone.
        listener = null
    }

    private companion object {
        /** About a tenth of a second of 16 kHz mono. */
        const val CHUNK_BYTES = 3_200
    }
}
