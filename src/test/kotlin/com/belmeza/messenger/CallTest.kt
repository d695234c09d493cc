/*
 * Runs calls end to end through the app's call banner against Ann's Peer. Ann starts, rejects or
 * hangs up calls through NativeBridge and reads back the call_ messages that reach the chat. setup
 * signs in, or first links this device to Bob's account, then makes Ann's direct chat and grants
 * the microphone. openChat has Ann send a message so the chat appears, then starts the app and
 * opens it. Each test checks both sides: the banner texts and notifications here, and the ordered
 * list of call message kinds that Ann sees.
 */
package com.belmeza.messenger

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.widget.Button
import com.belmeza.messenger.Accounts.Peer
import com.belmeza.messenger.Accounts.signIn
import com.belmeza.messenger.Accounts.start
import com.belmeza.messenger.ViewFinder.click
import com.belmeza.messenger.ViewFinder.clickDescribed
import com.belmeza.messenger.ViewFinder.waitFor
import com.belmeza.messenger.diagnostics.AppLog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Issue 20's jobs from the app's start, with Ann's device as the peer on the same server file and
 * the loopback voice relay; the WebRTC library does not load here, so an answered call ends with
 * call_connection_failed.
 */
@RunWith(AppHostRunner::class)
class CallTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun text(id: Int) = app.getString(id)
    private val manager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val notifications get() = shadowOf(manager)

    /**
     * Returns Ann's call reply, which tests later pass to control as the offer to hang up.
     */
    private fun Peer.startCall(chat: String) = JSONObject(NativeBridge.startCall(path, token, device, "00", chat)).also { check(it.getBoolean("ok")) }
    /**
     * Sends the action, reject or hangup, for the call that offer describes, addressed to the
     * device id me.
     */
    private fun Peer.control(me: String, offer: JSONObject, action: String) =
        check(JSONObject(NativeBridge.sendCallControl(path, token, device, "00", me, offer.toString(), action)).getBoolean("ok"))

    /** The call messages of [chat] that the peer receives, by kind. */
    private fun Peer.callKinds(chat: String): List<String> = messages(chat).map { it.getString("content_kind") }.filter { it.startsWith("call_") }

    /**
     * Passes only when the whole ordered list equals the given kinds, so an extra or missing
     * message keeps it waiting.
     */
    private fun Peer.waitForKinds(chat: String, vararg kinds: String) =
        ComposeFinder.waitFor("Ann's call messages ${kinds.toList()}") { callKinds(chat) == kinds.toList() }

    private class Setup(val me: String, val ann: Peer, val chat: String)

    /**
     * Ann's direct chat with me; the microphone granted unless told. With [linked], the chat is
     * made with my account's first device, and this one joined that account later.
     */
    private fun setup(microphone: Boolean = true, linked: Boolean = false): Setup {
        /**
         * With linked, Bob's device owns the account, and the app joins it through its own
         * screens. The app then closes, so the test's own start() is a fresh launch; me is Bob's
         * device id.
         */
        val me = if (!linked) signIn() else Peer("Bob").also { start(); Accounts.linkThroughUi(it); TestApp.close(); ComposeFinder.idle() }.device
        val ann = Peer("Ann")
        /**
         * Without this grant the app finds RECORD_AUDIO missing and has to ask for it.
         */
        if (microphone) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        return Setup(me, ann, ann.direct(me))
    }

    private fun openChat(s: Setup) {
        // A message from Ann makes her chat's row appear in the list.
        s.ann.send(s.chat, "hi")
        start()
        // The row, not the call banner's name.
        waitFor("Ann")
        // Climbs from the name's text view through its parents to the first clickable view, the
        // row, and clicks it.
        generateSequence<View>(ViewFinder.shown().first { it.text.toString() == "Ann" }) { it.parent as? View }.first(View::isClickable).performClick()
        ComposeFinder.waitFor("the chat") { ViewFinder.views().any { it.id == R.id.chat_composer && it.isShown } }
    }

    /**
     * The label a toggle shows: call_control_on or call_control_off, filled with the control's
     * name.
     */
    private fun on(label: Int, value: Boolean) = app.getString(if (value) R.string.call_control_on else R.string.call_control_off, text(label))

    @Test
    fun callingRingsThePeerWithMuteSpeakerAndEnd() {
        val s = setup()
        openChat(s)
        clickDescribed(text(R.string.call_action))
        waitFor(text(R.string.call_dialing))
        s.ann.waitForKinds(s.chat, "call_offer")
        waitFor(text(R.string.call_waiting_answer))
        // Each shown button of the banner reads across on one line.
        ViewFinder.shown().filterIsInstance<Button>().forEach { assertEquals(it.text.toString(), 1, it.layout.lineCount) }
        // Clicking the microphone's on label turns it off, and the speaker goes from off to on.
        click(on(R.string.microphone, true))
        waitFor(on(R.string.microphone, false))
        click(on(R.string.speaker, false))
        waitFor(on(R.string.speaker, true))
        click(text(R.string.end_call))
        waitFor(text(R.string.call_finished))
        // Ann sees exactly the offer and then the hangup.
        s.ann.waitForKinds(s.chat, "call_offer", "call_hangup")
        // The banner goes; the timeline's call event, once synced, says "Call ended" too.
        click(text(R.string.close))
        ViewFinder.waitGone(text(R.string.close))
    }

    @Test
    fun anAnsweredCallGetsAsFarAsWebRtc() {
        val s = setup()
        s.ann.startCall(s.chat)
        start()
        waitFor(text(R.string.call_tap_to_answer))
        // The ring is a single notification, on the active_calls channel, whose sound is the app's
        // call_ring raw resource.
        val ring = notifications.allNotifications.single()
        assertEquals("active_calls", ring.channelId)
        assertEquals(text(R.string.incoming_call), ring.extras.getCharSequence("android.title").toString())
        assertTrue(manager.getNotificationChannel("active_calls").sound.toString().endsWith("/${R.raw.call_ring}"))
        click(text(R.string.answer))
        // The failure comes only after the answer: the checks below find the relay's ICE config
        // received and call_answer sent.
        waitFor(text(R.string.call_connection_failed))
        val log = { AppLog.store!!.let { store -> store.entries(store.activeId) } }
        ComposeFinder.waitFor("the relay's ICE config") { log().any { it.message.startsWith("ICE configuration received") } }
        s.ann.waitForKinds(s.chat, "call_offer", "call_answer", "call_hangup")
        // Ending the call also removes the ring notification.
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun declineAndRejectEndTheCallOnBothSidesFromALinkedDevice() {
        val s = setup(linked = true)
        s.ann.startCall(s.chat)
        openChat(s)
        waitFor(text(R.string.call_tap_to_answer))
        // Declining on a device that joined the account later still sends call_reject to Ann.
        click(text(R.string.decline))
        waitFor(text(R.string.call_rejected))
        s.ann.waitForKinds(s.chat, "call_offer", "call_reject")
        click(text(R.string.close))
        // My call, which Ann rejects.
        clickDescribed(text(R.string.call_action))
        waitFor(text(R.string.call_dialing))
        // Ann's last message is my offer, and her reject refers to its call_payload.
        val offer = s.ann.messages(s.chat).last()
        s.ann.control(s.me, offer.getJSONObject("call_payload"), "reject")
        waitFor(text(R.string.call_rejected))
    }

    @Test
    fun theCallerHangingUpEndsTheRingAndAnUnansweredCallTimesOut() {
        val s = setup()
        val offer = s.ann.startCall(s.chat)
        openChat(s)
        waitFor(text(R.string.call_tap_to_answer))
        s.ann.control(s.me, offer, "hangup")
        waitFor(text(R.string.peer_ended_call))
        assertTrue(notifications.allNotifications.none { it.channelId == "active_calls" })
        click(text(R.string.close))
        clickDescribed(text(R.string.call_action))
        waitFor(text(R.string.call_dialing))
        // Lets 46,000 ms pass with no answer; the outgoing call then ends as not answered, and Ann
        // gets a second hangup.
        ComposeFinder.idle(46_000)
        waitFor(text(R.string.call_peer_did_not_answer))
        s.ann.waitForKinds(s.chat, "call_offer", "call_hangup", "call_offer", "call_hangup")
    }

    @Test
    fun withoutTheMicrophoneNoCallStarts() {
        val s = setup(microphone = false)
        s.ann.startCall(s.chat)
        openChat(s)
        // Answering without RECORD_AUDIO asks for it instead of starting the call.
        click(text(R.string.answer))
        waitFor(text(R.string.incoming_calls_permission_title))
        waitFor(text(R.string.incoming_calls_permission_body))
        click(text(R.string.cancel))
        // Declining still works without the microphone.
        click(text(R.string.decline))
        waitFor(text(R.string.call_rejected))
        click(text(R.string.close))
        clickDescribed(text(R.string.call_action))
        waitFor(text(R.string.incoming_calls_permission_title))
        // My own call stops at the permission prompt, so Ann receives no second offer.
        s.ann.waitForKinds(s.chat, "call_offer", "call_reject")
    }
}
