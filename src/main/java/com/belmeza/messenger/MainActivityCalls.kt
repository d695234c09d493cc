/*
 * Runs at most one voice call at a time in a banner laid over the activity's content. start
 * (outgoing) and ring (incoming) set the current Call record, show the banner and launch watch.
 * watch polls sync every second and ends the call if it is still unanswered after 45 seconds,
 * while synced feeds the call messages from each sync back in to move the record along or to ring
 * a new offer. Answer, reject and hangup go to NativeBridge on IO, and an answered call starts a
 * CallSession whose listener reports back on the UI thread. finish ends a record once, and render
 * derives all button labels and visibility from the record and the mute, speaker and peerMuted
 * flags.
 */
package com.belmeza.messenger

import android.Manifest
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.belmeza.messenger.data.ApiResponseParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Voice calls: the call banner over the signed-in screen, an outgoing call from a chat's call
 * button, incoming offers from sync (ringing on the active-calls channel), their answer, reject
 * and hangup through the core, and the media session ([CallSession]) once a call is answered.
 */
internal class CallScreen(private val activity: MainActivity) {
    /**
     * offerJson, callId and peer are filled in once an offer exists, which for an outgoing call
     * happens only after the core replies. answered and ended only ever change from false to true.
     */
    private class Call(val outgoing: Boolean, val title: String) {
        var offerJson: String? = null
        var callId: String? = null
        var peer = ""
        var answered = false
        var ended = false
    }

    /**
     * Stays set after the call ends (ended = true) so the banner can show the final state; a new
     * call may start only when this is null or ended.
     */
    private var call: Call? = null
    private var session: CallSession? = null
    private var muted = false
    private var speaker = false
    private var peerMuted = false
    /** The offers this device has rung for or placed, which never ring again. */
    private val seen = mutableSetOf<String>()
    /**
     * Built on the first show and then reused; hide only changes its visibility.
     */
    private var banner: LinearLayout? = null
    /**
     * These views are created once and added to the banner the first time it is built.
     */
    private val heading = TextView(activity)
    private val name = TextView(activity)
    private val state = TextView(activity)
    private val detail = TextView(activity)
    private val mute = Button(activity)
    private val output = Button(activity)
    private val end = Button(activity)
    private val answer = Button(activity)
    private val decline = Button(activity)

    /** Calls the peer of a direct chat. */
    fun start(conversationId: String) {
        // Refuses while a call is live, or when the microphone is not granted (the permission
        // dialog is then shown).
        if (call?.ended == false || !microphoneGranted()) return
        val conversation = activity.chats.conversation(conversationId) ?: return
        // The record becomes current before the network call, so the end button and synced already
        // see it while preparing.
        val current = Call(true, conversation.optString("title")).also { call = it }
        muted = false; speaker = false; peerMuted = false
        show(R.string.call_preparing)
        activity.lifecycleScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    activity.withFreshSession {
                        ApiResponseParser.requireSuccess(NativeBridge.startCall(activity.databasePath, it.accessToken, it.deviceId, it.pickleKey, conversationId))
                    }
                }
            }.onSuccess { offer ->
                current.offerJson = offer.toString()
                // The call id goes into seen, so this device's own offer, when it comes back
                // through sync, never rings.
                current.callId = offer.getString("call_id").also { seen += it }
                current.peer = offer.getString("peer_device_id")
                // If the call was ended while preparing, finish could not send a hangup without an
                // offer; it is sent now.
                if (current.ended) return@onSuccess control(current, "hangup")
                setState(R.string.call_dialing)
                watch(current)
            }.onFailure { finish(current, R.string.call_connection_error, hangup = false) }
        }
    }

    /** Applies the calls in a sync's conversations: answers, rejects and hangups of the current call, and a new offer to ring. */
    fun synced(conversations: JSONArray) {
        // Pairs each call message that has a payload with its conversation, across every
        // conversation in the sync.
        val messages = (0 until conversations.length()).map(conversations::getJSONObject).flatMap { conversation ->
            val list = conversation.optJSONArray("messages") ?: JSONArray()
            (0 until list.length()).map { conversation to list.getJSONObject(it) }
        }.filter { (_, m) -> m.optString("content_kind").startsWith("call_") && m.has("call_payload") }
        // Call ids that already have an answer, reject or hangup in this batch, so an offer that
        // is already settled does not ring.
        val closed = messages.filter { (_, m) -> m.optString("content_kind") != "call_offer" }
            .map { (_, m) -> m.getJSONObject("call_payload").optString("call_id") }.toSet()
        val current = call
        for ((_, m) in messages) {
            // Only messages for the live current call's id are applied below; the peer's own
            // answer, reject or hangup moves the state, and this device's own messages do not.
            if (current == null || current.ended || m.getJSONObject("call_payload").optString("call_id") != current.callId) continue
            when (m.optString("content_kind")) {
                "call_offer" -> if (m.optBoolean("delivered") && state.text == activity.getString(R.string.call_dialing)) setState(R.string.call_waiting_answer)
                "call_answer" -> if (!m.optBoolean("own") && current.outgoing && !current.answered) {
                    current.answered = true
                    setState(R.string.call_establishing)
                    // startSession returns null when no credentials are stored, and the safe call
                    // then skips setConnected.
                    startSession(current)?.setConnected(true)
                }
                "call_reject" -> if (!m.optBoolean("own")) finish(current, R.string.call_rejected, hangup = false)
                "call_hangup" -> if (!m.optBoolean("own")) finish(current, R.string.peer_ended_call, hangup = false)
            }
        }
        val offers = messages.filter { (_, m) -> m.optString("content_kind") == "call_offer" && !m.optBoolean("own") }
        // Only the last offer from others that is neither seen nor closed rings. For example, with
        // offers A (seen), B (new) and C (new but hung up in this batch), only B rings.
        val ringing = offers.lastOrNull { (_, m) -> m.getJSONObject("call_payload").optString("call_id").let { it !in seen && it !in closed } }
        // Every offer from others is marked seen, whether it rang or not, so none of them can ring
        // in a later sync.
        offers.forEach { (_, m) -> seen += m.getJSONObject("call_payload").optString("call_id") }
        // A new offer rings only when no call is live; otherwise it is only marked seen.
        if (ringing != null && call?.ended != false) ring(ringing.first, ringing.second)
    }

    private fun ring(conversation: JSONObject, offer: JSONObject) {
        val current = Call(false, conversation.optString("title")).also { call = it }
        current.offerJson = offer.getJSONObject("call_payload").toString()
        current.callId = offer.getJSONObject("call_payload").getString("call_id")
        current.peer = CallPeerRouting.incomingOfferDevice(offer.optString("sender_device_id"), conversation.optString("peer_device_id"))
        muted = false; speaker = false; peerMuted = false
        show(R.string.call_tap_to_answer)
        val manager = (activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        manager.createNotificationChannel(NotificationChannel(CHANNEL, activity.getString(R.string.active_calls_channel), NotificationManager.IMPORTANCE_HIGH).apply {
            description = activity.getString(R.string.active_calls_description)
            setSound(sound(R.raw.call_ring), AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build())
        })
        // Tapping the notification brings MainActivity forward with FLAG_ACTIVITY_SINGLE_TOP.
        val open = PendingIntent.getActivity(activity, 0, Intent(activity, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE)
        // Posted as ongoing under TAG and id 0, the same pair stopRinging cancels.
        manager.notify(TAG, 0, Notification.Builder(activity, CHANNEL)
            .setSmallIcon(R.drawable.ic_pulse_phone)
            .setContentTitle(activity.getString(R.string.incoming_call))
            .setContentText(activity.getString(R.string.call_tap_to_answer))
            .setCategory(Notification.CATEGORY_CALL)
            .setContentIntent(open)
            .setOngoing(true)
            .build())
        watch(current)
    }

    private fun answer() {
        val current = call ?: return
        // Without the microphone the call keeps ringing and only the permission dialog is shown.
        if (!microphoneGranted()) return
        stopRinging()
        setState(R.string.answering)
        activity.lifecycleScope.launch {
            // A call ended while the answer was in flight does not start a session. Only the exact
            // core message "call already ended" gets its own text.
            runCatching { withContext(Dispatchers.IO) { send(current, "answer") } }
                .onSuccess {
                    if (current.ended) return@onSuccess
                    current.answered = true
                    setState(R.string.call_establishing)
                    startSession(current)
                }
                .onFailure { finish(current, if (it.message == "call already ended") R.string.call_already_ended else R.string.call_answer_failed, hangup = false) }
        }
    }

    private fun decline() {
        val current = call ?: return
        stopRinging()
        setState(R.string.call_declining)
        activity.lifecycleScope.launch {
            // Reject errors are ignored; the call is always finished here, without a hangup.
            withContext(Dispatchers.IO) { runCatching { send(current, "reject") } }
            finish(current, R.string.call_rejected, hangup = false)
        }
    }

    /** Polls sync while the call waits; an unanswered call ends after [RING_MS]. */
    private fun watch(current: Call) = activity.lifecycleScope.launch {
        var waited = 0L
        // Stops once the record is replaced or ended. An unanswered call reaches 45,000 ms on the
        // 45th poll; an outgoing one then sends a hangup and an incoming one does not. Every other
        // iteration requests a sync, and polling continues after answering until the call ends.
        while (call === current && !current.ended) {
            delay(POLL_MS)
            waited += POLL_MS
            if (!current.answered && waited >= RING_MS) {
                finish(current, if (current.outgoing) R.string.call_peer_did_not_answer else R.string.call_unanswered, hangup = current.outgoing)
            } else activity.requestSync()
        }
    }

    private fun startSession(current: Call): CallSession? {
        val credentials = activity.sessionStore.load() ?: return null
        val listener = object : CallSession.Listener {
            override fun onState(state: String) = Unit
            // Ignores connections reported for a record that is no longer current or has ended.
            override fun onConnected() = activity.runOnUiThread { if (call === current && !current.ended) setState(R.string.call_connected) }
            override fun onAudioState(speaking: Boolean, muted: Boolean) = activity.runOnUiThread { peerMuted = muted; render() }
            // Any stop ends the call as a connection failure with a hangup; finish does nothing if
            // the call has already ended.
            override fun onStopped(reason: String) = activity.runOnUiThread { finish(current, R.string.call_connection_failed, hangup = true) }
        }
        // Mute is applied before start and the speaker after it, so toggles pressed while
        // establishing carry over.
        return CallSession(activity, credentials.accessToken, credentials.deviceId, current.peer, current.offerJson!!, current.outgoing, listener).also {
            session = it
            it.setMuted(muted)
            it.start()
            it.setSpeakerEnabled(speaker)
        }
    }

    /** Ends the call here with [text]; [hangup] tells the peer. */
    private fun finish(current: Call, text: Int, hangup: Boolean) {
        // Ending happens only once per record; later calls to finish do nothing.
        if (current.ended) return
        current.ended = true
        // An old record that is no longer current leaves the session, ringing and banner alone,
        // but still plays the end sound and may send its hangup.
        if (call === current) {
            session?.stop()
            session = null
            stopRinging()
            setState(text)
        }
        // The end sound releases itself on completion; errors creating or starting it are ignored.
        runCatching { MediaPlayer.create(activity, sound(R.raw.call_end))?.apply { setOnCompletionListener { it.release() }; start() } }
        // A hangup needs the offer, so a call ended before its offer existed sends none here.
        if (hangup && current.offerJson != null) control(current, "hangup")
    }

    private fun control(current: Call, action: String) {
        // Fire-and-forget: errors from the control send are dropped.
        activity.lifecycleScope.launch { withContext(Dispatchers.IO) { runCatching { send(current, action) } } }
    }

    /**
     * requireSuccess makes failures throw, so answer can branch on the message while control and
     * decline ignore them.
     */
    private fun send(current: Call, action: String) = activity.withFreshSession {
        ApiResponseParser.requireSuccess(NativeBridge.sendCallControl(activity.databasePath, it.accessToken, it.deviceId, it.pickleKey, current.peer, current.offerJson!!, action))
    }

    /** Ends the session when the activity goes. */
    fun close() {
        // Stops media and ringing only; it neither marks the call ended nor tells the peer.
        session?.stop()
        session = null
        stopRinging()
    }

    private fun stopRinging() = (activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(TAG, 0)

    /**
     * An android.resource URI for the raw resource's numeric id, used for the channel sound and
     * the end tone.
     */
    private fun sound(id: Int) = Uri.parse("android.resource://${activity.packageName}/$id")

    /** No call starts without the microphone; the dialog says so. */
    private fun microphoneGranted(): Boolean {
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) return true
        AlertDialog.Builder(activity)
            .setTitle(R.string.incoming_calls_permission_title)
            .setMessage(R.string.incoming_calls_permission_body)
            .setPositiveButton(R.string.open_settings) { _, _ -> activity.openApplicationSettings() }
            .setNegativeButton(R.string.cancel, null)
            .show()
        return false
    }

    private fun setState(text: Int) {
        state.text = activity.getString(text)
        render()
    }

    private fun show(text: Int) {
        val palette = activity.chatPalette
        // The first show builds the banner and adds it across the top of the content view; later
        // shows reuse it.
        val view = banner ?: LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(palette.raised)
            setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(12))
            addView(heading.apply { textSize = 13f; setTextColor(palette.secondaryText) })
            addView(name.apply { textSize = 18f; setTypeface(typeface, Typeface.BOLD); setTextColor(palette.text) })
            addView(state.apply { textSize = 15f; setTextColor(palette.text) })
            addView(detail.apply { textSize = 13f; setTextColor(palette.secondaryText) })
            addView(LinearLayout(activity).apply {
                gravity = Gravity.CENTER
                // The shown buttons share the row; each label stays on one line, smaller where it must.
                listOf(mute, output, answer, decline, end).forEach {
                    it.isAllCaps = false
                    it.maxLines = 1
                    // Label text shrinks from 14 sp down to 10 sp in 1 sp steps to stay on one
                    // line.
                    it.setAutoSizeTextTypeUniformWithConfiguration(10, 14, 1, TypedValue.COMPLEX_UNIT_SP)
                    // Zero width with weight 1 shares the row equally among the visible buttons;
                    // GONE buttons take no room.
                    addView(it, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                }
            })
            mute.setOnClickListener { muted = !muted; session?.setMuted(muted); render() }
            output.setOnClickListener { speaker = !speaker; session?.setSpeakerEnabled(speaker); render() }
            output.contentDescription = activity.getString(R.string.audio_output)
            answer.setOnClickListener { answer() }
            decline.setOnClickListener { decline() }
            // Ends a live call with a hangup; once the call has ended, the same button (now
            // labelled close) hides the banner.
            end.setOnClickListener { call?.takeIf { !it.ended }?.let { finish(it, R.string.call_finished, hangup = true) } ?: hide() }
            activity.addContentView(this, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))
            banner = this
        }
        view.visibility = View.VISIBLE
        setState(text)
    }

    private fun hide() {
        banner?.visibility = View.GONE
    }

    private fun render() {
        val current = call ?: return
        // Ringing also requires the state text to be the tap-to-answer text, so once answer sets
        // "answering" the answer and decline buttons give way to the call controls.
        val ringing = !current.outgoing && !current.answered && !current.ended && state.text == activity.getString(R.string.call_tap_to_answer)
        heading.text = activity.getString(if (current.outgoing) R.string.call_audio else R.string.incoming_call)
        name.text = current.title
        detail.text = if (peerMuted && !current.ended) activity.getString(R.string.peer_muted) else ""
        detail.visibility = if (detail.text.isEmpty()) View.GONE else View.VISIBLE
        // Fills the named control into the on or off string, depending on the value.
        fun on(label: Int, value: Boolean) = activity.getString(if (value) R.string.call_control_on else R.string.call_control_off, activity.getString(label))
        mute.text = on(R.string.microphone, !muted)
        output.text = on(R.string.speaker, speaker)
        end.text = activity.getString(if (current.ended) R.string.close else R.string.end_call)
        // Mute and output are hidden while ringing and after the end, and the end button is hidden
        // only while ringing.
        mute.visibility = if (ringing || current.ended) View.GONE else View.VISIBLE
        output.visibility = mute.visibility
        answer.text = activity.getString(R.string.answer)
        decline.text = activity.getString(R.string.decline)
        answer.visibility = if (ringing) View.VISIBLE else View.GONE
        decline.visibility = answer.visibility
        end.visibility = if (ringing) View.GONE else View.VISIBLE
    }

    private companion object {
        const val CHANNEL = "active_calls"
        const val TAG = "call"
        const val POLL_MS = 1_000L
        const val RING_MS = 45_000L
    }
}
