/*
 * Covers voice notes in a direct chat between the signed-in user and Ann's device on the same
 * server file. It checks recording with pause and resume, refusing or dropping recordings,
 * playback with seek and speed, volume, transcripts and stale playback callbacks. The microphone
 * is a Mic set as ShadowAudioRecord's source. Playback is seen through ShadowAudioTrack listeners,
 * some blocked on a latch so a note keeps playing. Ann sends and reads through NativeBridge. Audio
 * is 16 kHz mono PCM16, 32 bytes per millisecond.
 */
package com.belmeza.messenger

import android.Manifest
import android.media.AudioTrack
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import com.belmeza.messenger.data.AppPreferences
import com.belmeza.messenger.data.SessionStore
import com.belmeza.messenger.ui.chat.SeekableWaveformView
import com.belmeza.messenger.Accounts.Peer
import com.belmeza.messenger.Accounts.signIn
import com.belmeza.messenger.Accounts.start
import com.belmeza.messenger.ViewFinder.clickDescribed
import com.belmeza.messenger.ViewFinder.waitFor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowToast

/** Issue 16's jobs, from the app's start, with Ann's device as the peer on the same server file. */
@RunWith(AppHostRunner::class)
class VoiceNotesTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun text(id: Int) = app.getString(id)

    /** The microphone as Robolectric's shadow reads it: the samples fed so far, then nothing. */
    private class Mic : ShadowAudioRecord.AudioRecordSource {
        // pcm grows with each feed; at is how far the recorder has read, so bytes are never handed
        // out twice.
        private var pcm = ByteArray(0)
        @Volatile private var at = 0
        @Volatile var drained = false

        // Clearing drained makes recordInto wait until the recorder has read the new samples too.
        fun feed(more: ByteArray) = synchronized(this) { pcm += more; drained = false }

        // Called from the recorder's thread; the lock keeps it from running alongside feed.
        override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int = synchronized(this) {
            val count = minOf(size, pcm.size - at)
            // When nothing is left, it returns 0 bytes at once, even for a blocking read, and
            // marks the source drained.
            if (count <= 0) { drained = true; return 0 }
            pcm.copyInto(data, offset, at, at + count)
            at += count
            count
        }
    }

    /** [ms] of 16 kHz PCM16: a ramp that starts at [from]. */
    private fun pcm(ms: Int, from: Int = 0): ByteArray {
        // 16 samples per millisecond at 2 bytes each; for example, 900 ms is 28,800 bytes.
        val out = ByteBuffer.allocate(ms * 32).order(ByteOrder.LITTLE_ENDIAN)
        // The sample for index i is (from + 7·i) mod 20,000, so every value stays below 32,767 and
        // a different from gives different bytes.
        repeat(ms * 16) { out.putShort(((from + it * 7) % 20_000).toShort()) }
        return out.array()
    }

    /**
     * A 44-byte WAV header: a RIFF size of pcm + 36, a 16-byte fmt chunk with PCM format 1, one
     * channel, 16,000 Hz, 32,000 bytes per second, a block of 2 and 16 bits, then the data size.
     */
    private fun wav(pcm: ByteArray): ByteArray = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(pcm.size + 36).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
        .putInt(16_000).putInt(32_000).putShort(2).putShort(16).put("data".toByteArray()).putInt(pcm.size).array() + pcm

    private fun Peer.voiceNotes(chat: String): List<JSONObject> = messages(chat).filter { it.getString("content_kind") == "voice" }

    /**
     * The duration passed is bytes / 32 ms; a 2,000 ms note is 64,000 bytes, or 2,000 ms. The
     * reply's id is the new event's id.
     */
    private fun Peer.sendVoice(chat: String, pcm: ByteArray) = JSONObject(
        NativeBridge.sendVoice(path, token, device, "00", chat, UUID.randomUUID().toString(), wav(pcm), pcm.size / 32L),
    ).getString("id")

    private fun Peer.download(chat: String, eventId: String): ByteArray = NativeBridge.downloadVoice(path, token, device, "00", chat, eventId)

    /** Ann's direct chat with me, opened from the app's start. */
    private fun openChatWithAnn(): Pair<Peer, String> {
        val me = signIn()
        val ann = Peer("Ann")
        val chat = ann.direct(me)
        // Ann's message makes the chat appear in the list under her name.
        ann.send(chat, "hello")
        start()
        ViewFinder.click("Ann")
        waitFor("hello")
        return ann to chat
    }

    private fun recordInto(mic: Mic, samples: ByteArray) {
        mic.feed(samples)
        // Returns only after the recorder has read all the samples fed so far.
        ComposeFinder.waitFor("the microphone read") { mic.drained }
    }

    @Test
    fun recordsPausesResumesAndSendsOneVoiceNote() {
        val mic = Mic().also(ShadowAudioRecord::setSource)
        // The permission is granted before the first record tap; without it, recording is refused.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val (ann, chat) = openChatWithAnn()
        clickDescribed(text(R.string.record_voice))
        val first = pcm(900)
        recordInto(mic, first)
        clickDescribed(text(R.string.pause_recording))
        waitFor(text(R.string.pause))
        clickDescribed(text(R.string.resume_recording))
        val second = pcm(700, from = 3)
        recordInto(mic, second)
        // 900 + 700 = 1,600 ms recorded, which shows as 0:01.
        waitFor("0:01")
        clickDescribed(text(R.string.send_voice))

        ComposeFinder.waitFor("Ann receiving it") { ann.voiceNotes(chat).isNotEmpty() }
        val note = ann.voiceNotes(chat).single()
        // The duration counts only recorded audio, not the time spent paused.
        assertEquals(1_600L, note.getLong("voice_duration_ms"))
        // Both parts arrive as a single WAV, in the order they were recorded.
        assertArrayEquals(wav(first + second), ann.download(chat, note.getString("id")))
    }

    @Test
    fun refusesWithoutMicrophoneAndDropsCancelledOrShortRecordings() {
        val mic = Mic().also(ShadowAudioRecord::setSource)
        val (ann, chat) = openChatWithAnn()
        clickDescribed(text(R.string.record_voice))
        // With no permission, the record tap only shows the permission toast.
        assertEquals(text(R.string.microphone_permission_error), ShadowToast.getTextOfLatestToast())

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        clickDescribed(text(R.string.record_voice))
        recordInto(mic, pcm(1_500))
        clickDescribed(text(R.string.cancel_recording))
        assertEquals(text(R.string.recording_cancelled), ShadowToast.getTextOfLatestToast())

        clickDescribed(text(R.string.record_voice))
        recordInto(mic, pcm(600))
        clickDescribed(text(R.string.send_voice))
        // A 600 ms recording is refused as too short.
        assertEquals(text(R.string.voice_too_short), ShadowToast.getTextOfLatestToast())
        ComposeFinder.idle(1_000)
        // The dropped recordings left nothing in the send queue and nothing on Ann's side, and the
        // text composer is back.
        assertEquals(0, DurableSendQueue(app).pendingCount())
        assertEquals(emptyList<JSONObject>(), ann.voiceNotes(chat))
        assertEquals(true, ViewFinder.field(id = R.id.chat_composer).isShown)
    }

    /**
     * Matches shown views by the string of a content-description resource.
     */
    private fun described(description: Int): List<View> = ViewFinder.views().filter { it.isShown && it.contentDescription == text(description) }

    /** A tap on the middle of [view], as a finger lifts there. */
    private fun tapMiddle(view: View) {
        val now = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // DOWN and UP at the same time and at the centre make a tap at half the view's width.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.width / 2f, view.height / 2f, 0))
        }
        ComposeFinder.idle()
    }

    @Test
    fun playsOneVoiceNoteAtATimeWithSeekAndSpeed() {
        val me = signIn()
        val ann = Peer("Ann")
        val chat = ann.direct(me)
        val first = pcm(2_000)
        val second = pcm(1_000, from = 5)
        ann.sendVoice(chat, first)
        ann.sendVoice(chat, second)
        // What the speaker gets, per track; the writes wait until the hold ends.
        val written = mutableListOf<Pair<AudioTrack, ByteArray>>()
        // Every write is recorded and then blocks until the latch opens, so each track keeps
        // playing and only its first write is seen.
        val hold = CountDownLatch(1)
        val speaker = ShadowAudioTrack.OnAudioDataWrittenListener { track, bytes, _ ->
            synchronized(written) { written += track to bytes }
            hold.await()
        }
        ShadowAudioTrack.addAudioDataListener(speaker)
        try {
            start()
            ViewFinder.click("Ann")
            // 0:02 is the first note's duration label.
            waitFor("0:02")
            described(R.string.play_voice).first().performClick()
            ComposeFinder.waitFor("the first note playing") { described(R.string.pause_voice).size == 1 }
            // Seeking to the middle of the first note starts a new track from there.
            tapMiddle(ViewFinder.views().filterIsInstance<SeekableWaveformView>().first())
            ComposeFinder.waitFor("playing on from the middle") { synchronized(written) { written.map { it.first }.distinct().size == 2 } }

            ViewFinder.click("1×")
            waitFor("1.5×")
            // One tap on the speed label moves it from 1× to 1.5× and saves the speed in the
            // preferences.
            assertEquals(1.5f, AppPreferences(app).voicePlaybackSpeed())
            described(R.string.play_voice).last().performClick()
            ComposeFinder.waitFor("the second note playing") { synchronized(written) { written.map { it.first }.distinct().size == 3 } }
            // Starting the second note stopped the first: only one pause button is left.
            assertEquals(1, described(R.string.pause_voice).size)
            hold.countDown()
            ComposeFinder.waitFor("the end of the second note") { described(R.string.pause_voice).isEmpty() }

            // groupBy keeps the order of first appearance, so the tracks are the first play, the
            // play after the seek, then the second note.
            val tracks = synchronized(written) { written.groupBy({ it.first }, { it.second }).values.map { it.reduce(ByteArray::plus) } }
            // The seek track starts at byte 32,000, which is 1,000 ms into the 2,000 ms note
            // (64,000 bytes), its middle.
            assertArrayEquals(first.copyOfRange(32_000, 32_000 + tracks[1].size), tracks[1])
            assertArrayEquals(second, tracks[2])
            // The last track plays at the chosen 1.5× speed.
            assertEquals(1.5f, written.last().first.playbackParams.speed)
        } finally {
            hold.countDown()
            ShadowAudioTrack.removeAudioDataListener(speaker)
        }
    }

    @Test
    fun voiceVolumeFromTheChatMenuIsKeptAndApplied() {
        val me = signIn()
        val ann = Peer("Ann")
        val chat = ann.direct(me)
        val note = pcm(500)
        ann.sendVoice(chat, note)
        val written = mutableListOf<ByteArray>()
        val speaker = ShadowAudioTrack.OnAudioDataWrittenListener { _, bytes, _ -> synchronized(written) { written += bytes } }
        ShadowAudioTrack.addAudioDataListener(speaker)
        try {
            start()
            ViewFinder.click("Ann")
            ComposeFinder.waitFor("the voice note") { described(R.string.play_voice).isNotEmpty() }
            clickDescribed(text(R.string.chat_menu))
            ViewFinder.click(app.getString(R.string.voice_volume, 100))
            // Setting the bar's progress to 150 leads to the 200 label that is waited for next.
            ViewFinder.views().filterIsInstance<SeekBar>().last { it.isShown }.progress = 150
            waitFor(app.getString(R.string.voice_volume, 200))
            ViewFinder.click(text(R.string.save))
            // The saved volume is kept with the session.
            assertEquals(200, SessionStore(SecureStore(app)).loadVoiceVolume())

            described(R.string.play_voice).first().performClick()
            // Waits until all of the note's bytes have reached the speaker.
            ComposeFinder.waitFor("the note played") { synchronized(written) { written.sumOf { it.size } == note.size } }
            // Twice as loud, clipped at full scale.
            val louder = ByteBuffer.wrap(note.copyOf()).order(ByteOrder.LITTLE_ENDIAN)
            // For example, a sample of 19,999 doubles to 39,998 and is clipped to 32,767.
            for (at in note.indices step 2) louder.putShort(at, (louder.getShort(at) * 2).coerceAtMost(32_767).toShort())
            assertArrayEquals(louder.array(), synchronized(written) { written.reduce(ByteArray::plus) })
        } finally {
            ShadowAudioTrack.removeAudioDataListener(speaker)
        }
    }

    @Test
    fun showsACachedTranscriptAtOnceAndTheModelErrorWhereItCannotDownload() {
        val me = signIn()
        val ann = Peer("Ann")
        val chat = ann.direct(me)
        // heard is the event id that the transcript cache is keyed by; the second note has no
        // cached transcript.
        val heard = ann.sendVoice(chat, pcm(500))
        ann.sendVoice(chat, pcm(700))
        // A transcript made before; this machine can't make one (the stand-in recognises nothing).
        app.getSharedPreferences("voice_transcripts_v2", 0).edit().putString(heard, "see you at noon").commit()
        start()
        ViewFinder.click("Ann")
        // The cached transcript shows as soon as the chat opens, without transcribing anything.
        waitFor("see you at noon")
        ComposeFinder.waitFor("both notes") { described(R.string.transcribe_voice).size == 2 }
        described(R.string.transcribe_voice).last().performClick()
        ComposeFinder.waitForToast(text(R.string.asr_error))
        // Transcribing the second note fails with a toast and a failure label, and the first
        // note's transcript stays.
        waitFor(text(R.string.transcription_failed))
        waitFor("see you at noon")
    }

    @Test
    fun playbackCallbacksOfAnotherRequestAreDropped() {
        val me = signIn()
        val ann = Peer("Ann")
        val chat = ann.direct(me)
        val note = ann.sendVoice(chat, pcm(1_000))
        val hold = CountDownLatch(1)
        // Every write blocks until the latch opens, so the note keeps playing for the rest of the
        // test.
        val speaker = ShadowAudioTrack.OnAudioDataWrittenListener { _, _, _ -> hold.await() }
        ShadowAudioTrack.addAudioDataListener(speaker)
        try {
            val activity = start()
            ViewFinder.click("Ann")
            ComposeFinder.waitFor("the voice note") { described(R.string.play_voice).isNotEmpty() }
            described(R.string.play_voice).first().performClick()
            ComposeFinder.waitFor("it playing") { described(R.string.pause_voice).size == 1 }
            val session = SessionStore(SecureStore(app)).load()!!
            // Index 0 has no value of its own; changing it changes the generation the listener is
            // built with.
            val request = listOf("", chat, note, session.accessToken, session.deviceId, activity.databasePath, session.pickleKey)
            val player = VoicePlayer(wav(pcm(100)))
            // The first play request (generation 1) with one of its parts made another's.
            fun listener(stale: Int) = request.mapIndexed { index, value -> if (index == stale) "$value-old" else value }.let {
                // Changes the part at index stale by adding -old, or changes the generation from 1
                // to 2 when stale is 0; stale -1 matches the playing request exactly.
                VoicePlaybackListener(activity, if (stale == 0) 2L else 1L, it[1], it[2], it[3], it[4], it[5], it[6], player)
            }
            // Each mismatched listener reports progress, an error and the end; none of these may
            // change the playback state.
            for (stale in request.indices) listener(stale).apply { onProgress(5, 1_000); onError("gone"); onFinished() }
            ComposeFinder.idle()
            assertEquals(1, described(R.string.pause_voice).size)
            // The playing note's position was not set to the 5 ms that the stale listeners
            // reported.
            assertEquals(false, activity.voicePlaybackPositionMs == 5L)

            listener(-1).onProgress(5, 1_000)
            // A listener whose parts all match moves the position to 5 ms.
            assertEquals(5L, activity.voicePlaybackPositionMs)
            listener(-1).onError("gone")
            waitFor("gone")
            // Its error is shown and ends the playback, so no pause button is left.
            assertEquals(0, described(R.string.pause_voice).size)
        } finally {
            hold.countDown()
            ShadowAudioTrack.removeAudioDataListener(speaker)
        }
    }
}
