package com.belmeza.messenger

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.belmeza.messenger.ui.chat.RecordingControlsView
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The chat screen's voice notes: a recording from the composer's mic (AudioRecord at 16 kHz mono
 * into a VoiceRecordingBuffer, shown by RecordingControlsView) sent through the DurableSendQueue.
 */
internal class VoiceNotes(private val activity: MainActivity) {
    private val main = Handler(Looper.getMainLooper())
    private var recording: Recording? = null

    private inner class Recording(
        val conversationId: String,
        val record: AudioRecord,
        val composer: View,
        val controls: RecordingControlsView,
    ) : Runnable {
        val buffer = VoiceRecordingBuffer()
        @Volatile var running = true
        val reader = thread(name = "voice-recording") {
            val bytes = ByteArray(VoiceRecordingBuffer.SAMPLE_RATE / 10 * 2)
            while (running) {
                val generation = buffer.beginRead()
                val count = record.read(bytes, 0, bytes.size)
                if (count > 0) buffer.accept(bytes, count - count % 2, generation) else Thread.sleep(10)
            }
        }

        /** The timer and level, ten times a second. */
        override fun run() {
            controls.update(buffer.isPaused, buffer.elapsedMs, buffer.amplitude)
            main.postDelayed(this, 100)
        }

        /** Stops the microphone once the last read has landed in the buffer, and closes the buffer. */
        fun finish() {
            running = false
            reader.join(1_000)
            runCatching { record.stop() }
            record.release()
            buffer.close()
            main.removeCallbacks(this)
            controls.reset()
            controls.visibility = View.GONE
            composer.visibility = View.VISIBLE
            recording = null
        }
    }

    /** Starts recording for [conversationId]: [controls] take the [composer]'s place until it ends. */
    fun record(conversationId: String, composer: View, controls: RecordingControlsView) {
        if (recording != null) return
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return toast(R.string.microphone_permission_error)
        }
        val rate = VoiceRecordingBuffer.SAMPLE_RATE
        val size = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val record = if (size <= 0) null else runCatching {
            AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(size, rate / 5))
        }.getOrNull()
        if (record?.state != AudioRecord.STATE_INITIALIZED || runCatching { record.startRecording() }.isFailure ||
            record.recordingState != AudioRecord.RECORDSTATE_RECORDING
        ) {
            record?.release()
            return toast(R.string.microphone_unavailable)
        }
        val started = Recording(conversationId, record, composer, controls)
        recording = started
        controls.onPauseToggle = {
            if (started.buffer.isPaused) started.buffer.resume() else started.buffer.pause()
            controls.update(started.buffer.isPaused, started.buffer.elapsedMs, 0f)
        }
        controls.onCancel = { cancelRecording(); toast(R.string.recording_cancelled) }
        controls.onSend = { sendRecording() }
        composer.visibility = View.GONE
        controls.visibility = View.VISIBLE
        started.run()
    }

    /** Drops the recording, if any (leaving the chat does so too). */
    fun cancelRecording() {
        recording?.apply { finish(); buffer.discard() }
    }

    /** Queues the recording as a voice message, unless it is too short to send. */
    private fun sendRecording() {
        val done = recording ?: return
        done.finish()
        val durationMs = done.buffer.elapsedMs
        if (durationMs < MIN_VOICE_MS) return toast(R.string.voice_too_short)
        val wav = done.buffer.wav()
        activity.lifecycleScope.launch {
            runCatching { withContext(Dispatchers.IO) { DurableSendQueue(activity).enqueueVoice(done.conversationId, wav, durationMs) } }
                .onSuccess {
                    activity.renderMessages(done.conversationId)
                    activity.requestSync()
                }
                .onFailure { toast(R.string.voice_error) }
        }
    }

    private fun toast(text: Int) = Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()

    companion object {
        /** Shorter recordings are not sent. */
        const val MIN_VOICE_MS = 1_000L
    }
}
