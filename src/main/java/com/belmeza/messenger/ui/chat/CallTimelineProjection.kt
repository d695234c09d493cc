/*
 * Turns raw message JSON into timeline entries by folding delivered call answers, rejections and
 * hangups into the entry of the delivered offer that has the same conversation id and call id.
 * Each entry is a copy that lists, in timeline_members, the ids it stands for with any "local:"
 * prefix removed. Registered offers also carry timeline_call_state. Messages are read in array
 * order, so a terminal message only folds into an offer that appeared before it.
 */
package com.belmeza.messenger.ui.chat

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object CallTimelineProjection {
    // Folds delivered answer/reject/hangup messages into the timeline entry of their call offer.
    @Throws(JSONException::class)
    fun project(messages: JSONArray): List<JSONObject> {
        val timeline = mutableListOf<JSONObject>()
        val events = mutableMapOf<Pair<String, String>, JSONObject>()
        val terminalActions = setOf("call_answer", "call_reject", "call_hangup")
        for (index in 0 until messages.length()) {
            // Works on a copy so the put calls below leave the caller's array unchanged.
            val item = JSONObject(messages.getJSONObject(index).toString())
            val contentKind = item.optString("content_kind")
            val payload = item.optJSONObject("call_payload")
            // A message counts as terminal only when its kind matches its own payload action; for
            // example, "call_answer" needs the action "answer".
            val terminal = contentKind in terminalActions && contentKind == "call_${payload?.optString("action")}"
            // Only version-1 payloads that have non-blank ids and are an offer or a matching
            // terminal get a key; any other message always stands alone.
            val key = if (payload != null && payload.optInt("version") == 1 && payload.optString("conversation_id").isNotBlank() && payload.optString("call_id").isNotBlank() && (contentKind == "call_offer" || terminal)) payload.getString("conversation_id") to payload.getString("call_id") else null
            val delivered = !item.optBoolean("pending") && !item.optBoolean("failed")
            val host = key?.let(events::get)
            if (!delivered || host == null || contentKind == "call_offer") {
                item.put("timeline_members", JSONArray().put(item.getString("id").removePrefix("local:")))
                // A later delivered offer with the same key replaces the map entry, so the
                // terminals that follow it join the newer offer.
                key?.takeIf { contentKind == "call_offer" && delivered }?.let { item.put("timeline_call_state", contentKind); events[it] = item }
                timeline += item
            } else {
                host.getJSONArray("timeline_members").put(item.getString("id").removePrefix("local:"))
                // Reject and hangup are final states: answer then hangup ends as call_hangup,
                // while hangup then answer stays call_hangup.
                if (host.optString("timeline_call_state") !in setOf("call_reject", "call_hangup")) host.put("timeline_call_state", contentKind)
            }
        }
        return timeline
    }
}
