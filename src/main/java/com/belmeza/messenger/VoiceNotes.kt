/*
 * Handles voice notes on the chat screen: recording, sending, playback and transcription. record()
 * starts an AudioRecord and a Recording, which owns a reader thread and a timer that reposts
 * itself on the main thread. finish() ends both, after which sendRecording encodes and queues the
 * note or cancelRecording discards it. Playback keeps at most one Request and one VoicePlayer:
 * each play raises generation, and isCurrent tells a callback whether its request is still the
 * live one. Transcript states are kept per event and pushed to the bubbles registered in shown;
 * leaveChat ends recording and playback and forgets those bubbles.
 */
package com.belmeza.messenger

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.belmeza.messenger.data.AppPreferences
import com.belmeza.messenger.data.SessionStore
import com.belmeza.messenger.diagnostics.AppLog
import com.belmeza.messenger.ui.chat.GroupPosition
import com.belmeza.messenger.ui.chat.MessagePresentation
import com.belmeza.messenger.ui.chat.RecordingControlsView
import com.belmeza.messenger.ui.chat.VoiceNoteView
import com.belmeza.messenger.ui.chat.VoiceTranscriptionScope
import com.belmeza.messenger.ui.chat.VoiceTranscriptionState
import java.util.Locale
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The chat screen's voice notes: a recording from the composer's mic (AudioRecord at 16 kHz mono
 * into a VoiceRecordingBuffer, shown by RecordingControlsView) sent through the DurableSendQueue;
 * the voice bubbles, one playing at a time (downloadVoice, then a VoicePlayer whose callbacks
 * VoicePlaybackListener drops once its request is no longer the current one) and their
 * transcripts (OfflineAsr).
 */
internal class VoiceNotes(private val activity: MainActivity) {
    /**
     * Runs the recording timer and delivers transcription progress from the IO thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * The recording in progress; at most one exists, and it is null again once finish() runs.
     */
    private var recording: Recording? = null

    /**
     * Runnable so the same object can repost itself as the ten-times-a-second timer.
     */
    private inner class Recording(
        val conversationId: String,
        val record: AudioRecord,
        val composer: View,
        val controls: RecordingControlsView,
    ) : Runnable {
        val buffer = VoiceRecordingBuffer()
        /**
         * Volatile because the reader thread polls it while the main thread clears it in finish().
         */
        @Volatile var running = true
        /**
         * The thread starts as soon as the Recording is built, so capture begins at construction.
         */
        val reader = thread(name = "voice-recording") {
            // One chunk is a tenth of a second of 16-bit mono: SAMPLE_RATE / 10 samples of 2
            // bytes, e.g. 16,000 Hz gives 3,200 bytes.
            val bytes = ByteArray(VoiceRecordingBuffer.SAMPLE_RATE / 10 * 2)
            while (running) {
                // The generation is taken before the blocking read and handed to accept together
                // with that read's bytes.
                val generation = buffer.beginRead()
                val count = record.read(bytes, 0, bytes.size)
                // Odd byte counts are trimmed to whole 16-bit samples, e.g. 3,199 becomes 3,198; a
                // zero or error result waits 10 ms instead of spinning.
                if (count > 0) buffer.accept(bytes, count - count % 2, generation) else Thread.sleep(10)
            }
        }

        /** The timer and level, ten times a second. */
        override fun run() {
            controls.update(buffer.isPaused, buffer.elapsedMs, buffer.amplitude)
            // Reposts itself every 100 ms until finish() removes the callback.
            main.postDelayed(this, 100)
        }

        /** Stops the microphone once the last read has landed in the buffer, and closes the buffer. */
        fun finish() {
            running = false
            // Waits up to one second for the reader to leave its loop before the recorder is
            // stopped and released.
            reader.join(1_000)
            // A failing stop is ignored, so release still runs.
            runCatching { record.stop() }
            record.release()
            buffer.close()
            main.removeCallbacks(this)
            controls.reset()
            controls.visibility = View.GONE
            composer.visibility = View.VISIBLE
            // Clearing the field lets record() start a new recording.
            recording = null
        }
    }

    /** Starts recording for [conversationId]: [controls] take the [composer]'s place until it ends. */
    fun record(conversationId: String, composer: View, controls: RecordingControlsView) {
        // A second call while recording is ignored.
        if (recording != null) return
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return toast(R.string.microphone_permission_error)
        }
        val rate = VoiceRecordingBuffer.SAMPLE_RATE
        // getMinBufferSize returns zero or a negative error code when the format isn't supported,
        // and then no recorder is built.
        val size = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val record = if (size <= 0) null else runCatching {
            // The buffer is at least rate / 5 bytes, which is 3,200 at 16 kHz, or one read's
            // worth.
            AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(size, rate / 5))
        }.getOrNull()
        // The recorder is refused when it is missing, not initialised, throws on startRecording or
        // isn't recording afterwards.
        if (record?.state != AudioRecord.STATE_INITIALIZED || runCatching { record.startRecording() }.isFailure ||
            record.recordingState != AudioRecord.RECORDSTATE_RECORDING
        ) {
            // Releases a recorder that was built but couldn't start.
            record?.release()
            return toast(R.string.microphone_unavailable)
        }
        // Building the Recording starts its reader thread.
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
        // Starts the timer loop.
        started.run()
    }

    /** Drops the recording, if any (leaving the chat does so too). */
    fun cancelRecording() {
        // finish() comes first, so the reader has stopped before the buffer's contents are
        // discarded.
        recording?.apply { finish(); buffer.discard() }
    }

    /** Queues the recording as a voice message, unless it is too short to send. */
    private fun sendRecording() {
        val done = recording ?: return
        // Finishing first closes the buffer with the last read in it, before its duration and WAV
        // are taken.
        done.finish()
        val durationMs = done.buffer.elapsedMs
        // Notes shorter than MIN_VOICE_MS, e.g. 900 ms, are dropped with a toast.
        if (durationMs < MIN_VOICE_MS) return toast(R.string.voice_too_short)
        val wav = done.buffer.wav()
        activity.lifecycleScope.launch {
            // Queued on the IO dispatcher; on success the chat is redrawn and a sync requested,
            // and on failure a toast shows.
            runCatching { withContext(Dispatchers.IO) { DurableSendQueue(activity).enqueueVoice(done.conversationId, wav, durationMs) } }
                .onSuccess {
                    activity.renderMessages(done.conversationId)
                    activity.requestSync()
                }
                .onFailure { toast(R.string.voice_error) }
        }
    }

    /** One play request: the message and the session it was made with. */
    private data class Request(
        val generation: Long, val conversationId: String, val eventId: String,
        val token: String, val device: String, val database: String, val key: String,
    )

    /**
     * The play request in force; null while nothing is requested.
     */
    private var request: Request? = null
    /**
     * Raised by each play, so two plays of the same note are still different requests.
     */
    private var generation = 0L
    private var player: VoicePlayer? = null
    private val preferences by lazy { AppPreferences(activity) }

    /**
     * A data-class comparison over every field, plus the activity's current device, database and
     * open chat, so a stop, a new play, a new session or a chat switch makes older callbacks
     * stale.
     */
    fun isCurrent(generation: Long, conversationId: String, eventId: String, token: String, device: String, database: String, key: String) =
        request == Request(generation, conversationId, eventId, token, device, database, key) &&
            activity.deviceId == device && activity.databasePath == database && activity.selectedConversation() == conversationId

    /** The bubble of a voice [message]; the one playing picks up its state. */
    fun bubble(conversationId: String, message: JSONObject, presentation: MessagePresentation, position: GroupPosition): VoiceNoteView {
        val levels = message.optJSONArray("voice_waveform")
        // A missing waveform gives an empty array of levels.
        val view = VoiceNoteView(activity, IntArray(levels?.length() ?: 0) { levels!!.optInt(it) }, presentation, position, activity.chatPalette)
        val eventId = presentation.id
        view.setDuration(message.optLong("voice_duration_ms"))
        view.setSpeed(preferences.voicePlaybackSpeed())
        view.setOnPlayClick { toggle(view, conversationId, eventId) }
        view.setOnSeek { positionMs -> seek(eventId, positionMs) }
        view.setOnSpeedClick { speed ->
            preferences.saveVoicePlaybackSpeed(speed)
            view.setSpeed(speed)
            // The speed is one shared preference, so it is also applied to whatever note is
            // playing.
            player?.speed = speed
        }
        view.setOnTranscriptClick { transcribe(conversationId, eventId) }
        // Registers the bubble by event id; a redraw replaces the earlier view.
        shown[eventId] = view
        (asr.cached(eventId)?.let(VoiceTranscriptionState::Text) ?: transcriptions[eventId])?.let(view::renderTranscription)
        // A redrawn bubble of the requested note takes over as the active bubble and shows its
        // progress.
        if (request?.eventId == eventId) {
            activity.activeVoiceBubble = view
            view.setProgress(activity.voicePlaybackPositionMs, activity.voicePlaybackDurationMs)
            view.setPlaying(player?.isPlaying == true)
        }
        return view
    }

    private fun toggle(view: VoiceNoteView, conversationId: String, eventId: String) {
        val current = player
        when {
            // Another note starts fresh; the same note does nothing while its download runs (no
            // player yet), and otherwise pauses or resumes.
            request?.eventId != eventId -> play(view, conversationId, eventId)
            current == null -> Unit
            current.isPlaying -> current.pause()
            else -> current.start()
        }
    }

    /** Stops what plays, downloads the note and plays it. */
    private fun play(view: VoiceNoteView, conversationId: String, eventId: String) {
        // Stopping first clears request, so the earlier player's callbacks and download turn
        // stale.
        stopPlayback()
        // Without a stored session, nothing plays.
        val session = activity.sessionStore.load() ?: return
        val started = Request(++generation, conversationId, eventId, session.accessToken, session.deviceId, activity.databasePath, session.pickleKey)
        request = started
        activity.activeVoiceBubble = view
        view.showPlaybackLoading(true)
        activity.lifecycleScope.launch {
            val loaded = runCatching {
                val wav = withContext(Dispatchers.IO) {
                    // withFreshSession hands the download the session it uses, which may differ
                    // from the one recorded in started.
                    activity.withFreshSession { NativeBridge.downloadVoice(started.database, it.accessToken, it.deviceId, it.pickleKey, conversationId, eventId) }
                }
                VoicePlayer(wav)
            }
            // A download that finishes after a stop or a newer play is dropped.
            if (request != started) return@launch
            // A failed download or decode shows the error on the bubble and clears playback.
            val next = loaded.getOrElse { return@launch failPlayback(activity.getString(R.string.voice_load_error)) }
            next.speed = preferences.voicePlaybackSpeed()
            next.volume = activity.sessionStore.loadVoiceVolume()
            // The listener carries the request's fields so it can check isCurrent before acting.
            next.listener = VoicePlaybackListener(activity, started.generation, conversationId, eventId, started.token, started.device, started.database, started.key, next)
            player = next
            // The active bubble may have been replaced by a redraw during the download, so it is
            // read again here.
            activity.activeVoiceBubble?.showPlaybackLoading(false)
            activity.activeVoiceBubble?.setProgress(0, next.durationMs)
            next.start()
        }
    }

    private fun seek(eventId: String, positionMs: Long): Boolean {
        // Seeking works only on the note being played; for any other note it reports false.
        val current = player?.takeIf { request?.eventId == eventId } ?: return false
        current.seek(positionMs)
        return true
    }

    private val asr by lazy { OfflineAsr(activity) }
    /**
     * Transcript states by event id, kept across redraws so a new bubble can show them.
     */
    private val transcriptions = mutableMapOf<String, VoiceTranscriptionState>()
    private val shown = mutableMapOf<String, VoiceNoteView>()

    private fun show(eventId: String, state: VoiceTranscriptionState) {
        // The state is kept even when no bubble for the event is on screen.
        transcriptions[eventId] = state
        shown[eventId]?.renderTranscription(state)
    }

    /**
     * Transcribes a note off the main thread (the model downloads first when missing); a result
     * that arrives after the chat or device changed is dropped. A cached transcript shows at once.
     */
    private fun transcribe(conversationId: String, eventId: String) {
        asr.cached(eventId)?.let { return show(eventId, VoiceTranscriptionState.Text(it)) }
        // Without a device id, nothing is transcribed.
        val scope = VoiceTranscriptionScope(activity.databasePath, activity.deviceId ?: return, conversationId)
        // A result counts only while the database, device and open chat match and the bubble is
        // still attached.
        fun current() = scope.accepts(activity.databasePath, activity.deviceId, activity.selectedConversation(), shown[eventId]?.isAttachedToWindow == true)
        val locale = Locale.getDefault()
        // A missing model starts at Downloading(0); an installed one goes straight to Processing.
        show(eventId, if (asr.isInstalled(locale)) VoiceTranscriptionState.Processing else VoiceTranscriptionState.Downloading(0))
        activity.lifecycleScope.launch {
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    val wav = activity.withFreshSession {
                        NativeBridge.downloadVoice(activity.databasePath, it.accessToken, it.deviceId, it.pickleKey, conversationId, eventId)
                    }
                    asr.transcribe(eventId, wav, locale) { percent ->
                        main.post {
                            if (current()) show(eventId, if (percent < 100) VoiceTranscriptionState.Downloading(percent) else VoiceTranscriptionState.Processing)
                        }
                    }
                }
            }
            // A stale result is discarded together with its in-memory state, so a later bubble
            // doesn't show it.
            if (!current()) return@launch run { transcriptions.remove(eventId) }
            result.onSuccess { show(eventId, VoiceTranscriptionState.Text(it)) }.onFailure { error ->
                AppLog.warn("voice.asr", "Transcription failed", error)
                // With the model installed the error's own message is shown; otherwise a generic
                // string, plus a toast.
                val message = if (asr.isInstalled(locale)) error.message.orEmpty() else activity.getString(R.string.asr_error)
                transcriptions[eventId] = VoiceTranscriptionState.Failed
                shown[eventId]?.showTranscriptionError(message)
                if (!asr.isInstalled(locale)) toast(R.string.asr_error)
            }
        }
    }

    /** Leaving the chat ends its recording, its playback and its bubbles' transcripts in flight. */
    fun leaveChat() {
        cancelRecording()
        stopPlayback()
        // Forgets the bubbles so late transcription results find no view to update.
        shown.clear()
    }

    /** The voice volume slider (50–200 %), kept in the SessionStore and applied to what plays. */
    fun showVolume() {
        val store = activity.sessionStore
        val volume = store.loadVoiceVolume()
        val label = TextView(activity).apply { text = activity.getString(R.string.voice_volume, volume) }
        val bar = SeekBar(activity).apply {
            // The bar runs from 0 and is offset by the minimum, e.g. a 50–200 range gives max 150,
            // and a stored 120 starts at progress 70.
            max = SessionStore.MAX_VOICE_VOLUME - SessionStore.MIN_VOICE_VOLUME
            progress = volume - SessionStore.MIN_VOICE_VOLUME
            contentDescription = activity.getString(R.string.voice_volume_accessibility)
            setOnSeekBarChangeListener(VolumeSeekListener(label, activity))
        }
        val column = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(activity.dp(20), activity.dp(12), activity.dp(20), 0)
            addView(label)
            addView(bar)
            addView(TextView(activity).apply { text = activity.getString(R.string.voice_volume_hint) })
        }
        AlertDialog.Builder(activity)
            .setView(column)
            .setPositiveButton(R.string.save) { _, _ ->
                val chosen = SessionStore.MIN_VOICE_VOLUME + bar.progress
                // The playing note's volume changes only once the value has been saved.
                runCatching { store.saveVoiceVolume(chosen) }
                    .onSuccess { player?.volume = chosen }
                    .onFailure { toast(R.string.volume_save_error) }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    fun stopPlayback() {
        // Clearing request first makes callbacks of the released player stale.
        request = null
        player?.release()
        player = null
        activity.activeVoiceBubble?.apply { clearPlaybackState(); resetProgress() }
        activity.activeVoiceBubble = null
        activity.voicePlaybackPositionMs = 0
        activity.voicePlaybackDurationMs = 0
    }

    fun failPlayback(message: String) {
        // The bubble is kept before stopPlayback clears it, so the error can still be shown on it.
        val bubble = activity.activeVoiceBubble
        stopPlayback()
        bubble?.showPlaybackError(message)
    }

    private fun toast(text: Int) = Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()

    companion object {
        /** Shorter recordings are not sent. */
        const val MIN_VOICE_MS = 1_000L
    }
}
