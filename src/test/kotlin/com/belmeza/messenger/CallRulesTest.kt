/*
 * Checks the call code's rules one class at a time inside the app host: RemoteSdpGate,
 * RemoteIceCandidate.parse, CallPeerRouting.incomingOfferDevice, and CallSession's signal framing
 * and start. session builds a CallSession for an offer with random call and conversation ids. Its
 * listener records only the stop reason, in stopped, which the ICE test polls together with
 * AppLog's active log. The last test reaches the loopback voice relay with a token that it
 * refuses.
 */
package com.belmeza.messenger

import com.belmeza.messenger.diagnostics.AppLog
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** The rules that calls rest on: remote descriptions and candidates, the answering device, signal frames, the ICE config's retries. */
@RunWith(AppHostRunner::class)
class CallRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val offer = JSONObject().put("call_id", UUID.randomUUID().toString()).put("conversation_id", UUID.randomUUID().toString()).toString()
    /**
     * Set by onStopped; null until the session stops.
     */
    private var stopped: String? = null
    private fun session(token: String = "t") = CallSession(app, token, "me", "peer", offer, true, object : CallSession.Listener {
        override fun onState(state: String) = Unit
        override fun onConnected() = Unit
        override fun onAudioState(speaking: Boolean, muted: Boolean) = Unit
        override fun onStopped(reason: String) { stopped = reason }
    })

    @Test
    fun onlyTheFirstRemoteDescriptionPasses() {
        // A blank description is refused without being remembered; the first non-blank one passes,
        // and after it both a repeat and a different one are refused.
        val gate = RemoteSdpGate()
        assertFalse(gate.accept(" "))
        assertTrue(gate.accept("v=0 one"))
        assertFalse(gate.accept("v=0 one"))
        assertFalse(gate.accept("v=0 two"))
    }

    @Test
    fun remoteCandidatesNeedACandidateAndALineIndex() {
        val valid = JSONObject().put("candidate", "candidate:1 1 udp 1 127.0.0.1 9 typ host").put("sdp_mid", "0").put("sdp_mline_index", 0)
        RemoteIceCandidate.parse(valid)!!.let {
            assertEquals("0", it.sdpMid)
            assertEquals(0, it.sdpMLineIndex)
            assertEquals(valid.getString("candidate"), it.sdp)
        }
        // sdp_mid is optional and parses to null; a non-blank candidate and a non-negative integer
        // line index are required, so a numeric string index is refused too.
        assertNull(RemoteIceCandidate.parse(JSONObject(valid.toString()).apply { remove("sdp_mid") })!!.sdpMid)
        assertNull(RemoteIceCandidate.parse(JSONObject(valid.toString()).put("candidate", " ")))
        assertNull(RemoteIceCandidate.parse(JSONObject(valid.toString()).apply { remove("sdp_mline_index") }))
        assertNull(RemoteIceCandidate.parse(JSONObject(valid.toString()).put("sdp_mline_index", -1)))
        assertNull(RemoteIceCandidate.parse(JSONObject(valid.toString()).put("sdp_mline_index", "0")))
    }

    @Test
    fun anOfferIsAnsweredOnItsSendersDevice() {
        // The first device is trimmed and preferred; a blank one falls back to the trimmed second,
        // and two blanks give an empty string.
        assertEquals("dev-a", CallPeerRouting.incomingOfferDevice(" dev-a ", "dev-b"))
        assertEquals("dev-b", CallPeerRouting.incomingOfferDevice("  ", " dev-b"))
        assertEquals("", CallPeerRouting.incomingOfferDevice(null, " "))
    }

    @Test
    fun signalFramesAreLengthPrefixedPaddedToEvenAndBounded() {
        val call = session()
        // The JSON {"a":1} is 7 bytes. The frame puts that length in two bytes, low byte first,
        // then the JSON, 9 bytes in all, and pads them with one zero byte to 10.
        val odd = call.encodeInnerSignal(JSONObject().put("a", 1))
        assertEquals(10, odd.size)
        assertArrayEquals(byteArrayOf(7, 0), odd.copyOf(2))
        assertEquals(0, odd.last().toInt())
        // {"ab":1} is 8 bytes, so with the prefix the frame is already 10 and needs no padding.
        assertEquals(10, call.encodeInnerSignal(JSONObject().put("ab", 1)).size)
        assertEquals(1, call.decodeInnerSignal(odd).getInt("a"))
        // A 30,000-character value is refused on encode. Decoding refuses a prefix of 9 over a
        // 7-byte body, and a single byte that holds no whole prefix.
        assertTrue(runCatching { call.encodeInnerSignal(JSONObject().put("x", "a".repeat(30_000))) }.isFailure)
        assertTrue(runCatching { call.decodeInnerSignal(byteArrayOf(9, 0) + "{\"a\":1}".toByteArray()) }.isFailure)
        assertTrue(runCatching { call.decodeInnerSignal(byteArrayOf(7)) }.isFailure)
    }

    @Test
    fun aRefusedIceConfigFailsAtOnce() {
        // The loopback relay answers this token with HTTP 401.
        session("not-a-session").start()
        val log = { AppLog.store!!.let { store -> store.entries(store.activeId) } }
        // Also waits for the stop to be logged, so the count below sees the whole attempt.
        ComposeFinder.waitFor("the session to stop") { stopped != null && log().any { it.message.startsWith("Stopping call session") } }
        assertEquals("WebRTC: ICE config HTTP 401", stopped)
        // A single HTTP 401 entry means the refusal was not retried.
        assertEquals(1, log().count { it.message.startsWith("ICE configuration HTTP 401") })
    }
}
