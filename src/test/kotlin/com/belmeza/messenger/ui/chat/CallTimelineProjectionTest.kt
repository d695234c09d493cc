/*
 * Checks CallTimelineProjection, which folds call answer, reject and hangup messages into the
 * delivered offer with the same call id. Inputs are JSON message objects built by a helper, and
 * the projection returns new timeline entries carrying timeline_members and timeline_call_state.
 * The tests cover which terminal state wins, which terminals stay as separate entries, and that
 * the input array is left as it was.
 */
package com.belmeza.messenger.ui.chat

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class CallTimelineProjectionTest {
    /**
     * The action defaults to the kind without its call_ prefix, so payload and kind agree unless a
     * test overrides one.
     */
    private fun call(
        id: String,
        kind: String,
        callId: String = "call-1",
        action: String = kind.removePrefix("call_"),
        version: Int = 1,
        pending: Boolean = false,
    ) = JSONObject().put("id", id).put("content_kind", kind).put("pending", pending).put(
        "call_payload",
        JSONObject().put("version", version).put("conversation_id", "c1").put("call_id", callId).put("action", action),
    )

    private fun project(vararg items: JSONObject) = CallTimelineProjection.project(JSONArray(items.toList()))

    /**
     * Reads timeline_members as a list of message ids.
     */
    private fun members(entry: JSONObject) =
        entry.getJSONArray("timeline_members").let { array -> (0 until array.length()).map(array::getString) }

    @Test
    fun terminalMessagesFoldIntoTheirDeliveredOffer() {
        // An offer, a plain text message, then an answer with a local: id and a hangup for the
        // same call.
        val input = JSONArray(listOf(call("o1", "call_offer"), JSONObject().put("id", "t1").put("content_kind", "text"), call("local:a1", "call_answer"), call("h1", "call_hangup")))
        val timeline = CallTimelineProjection.project(input)
        // The answer and hangup disappear into the offer's entry; the text message stays.
        assertEquals(listOf("o1", "t1"), timeline.map { it.getString("id") })
        // Members list the offer then the folded messages, with the local: prefix removed from a1.
        assertEquals(listOf("o1", "a1", "h1"), members(timeline[0]))
        // The last terminal message sets the call state.
        assertEquals("call_hangup", timeline[0].getString("timeline_call_state"))
        // The caller's messages are left unchanged.
        assertFalse(input.getJSONObject(0).has("timeline_members"))
    }

    @Test
    fun rejectAndHangupAreFinal() {
        // A reject stays the final state even when an answer comes later; the next check shows the
        // same for hangup.
        assertEquals("call_reject", project(call("o1", "call_offer"), call("r1", "call_reject"), call("a1", "call_answer")).single().getString("timeline_call_state"))
        assertEquals("call_hangup", project(call("o1", "call_offer"), call("h1", "call_hangup"), call("a1", "call_answer")).single().getString("timeline_call_state"))
    }

    @Test
    fun unmatchedPendingOrMalformedTerminalsKeepTheirOwnEntry() {
        // A terminal with no offer to join keeps an entry of its own, listing only itself.
        assertEquals(listOf("a1"), members(project(call("a1", "call_answer")).single()))
        // Each case breaks one fold condition: another call id, a pending terminal, a payload
        // action that disagrees with the kind, or payload version 2.
        val cases = listOf(
            call("a1", "call_answer", callId = "call-2"),
            call("a1", "call_answer", pending = true),
            call("a1", "call_answer", action = "hangup"),
            call("a1", "call_answer", version = 2),
        )
        for (terminal in cases) {
            val timeline = project(call("o1", "call_offer"), terminal)
            assertEquals(terminal.toString(), listOf("o1", "a1"), timeline.map { it.getString("id") })
            // The unfolded terminal keeps its own entry, listing only itself.
            assertEquals(listOf("a1"), members(timeline[1]))
        }
        // A pending offer is no fold target either.
        assertEquals(2, project(call("o1", "call_offer", pending = true), call("a1", "call_answer")).size)
    }
}
