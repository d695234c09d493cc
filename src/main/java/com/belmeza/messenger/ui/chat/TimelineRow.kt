/*
 * Wraps one projected timeline message as JSON text, together with the JSON of its neighbours, and
 * from builds these rows in order. Ids are stored with any local: prefix removed. contains strips
 * that prefix from the wanted id before matching it against the row id or the timeline_members
 * entries.
 */
package com.belmeza.messenger.ui.chat

import org.json.JSONArray
import org.json.JSONObject

internal data class TimelineRow(
    val id: String,
    val json: String,
    val previous: String?,
    val next: String?
) {
    /**
     * A missing, zero or negative server_sequence gives null. The json is parsed at construction,
     * so malformed text throws here.
     */
    val serverSequence: Long? = JSONObject(json).optLong("server_sequence", 0L).takeIf { it > 0 }

    fun contains(eventId: String?): Boolean {
        if (eventId == null) return false
        val wanted = eventId.removePrefix("local:")
        if (id == wanted) return true
        // A row without a timeline_members array matches only on its id.
        val members = JSONObject(json).optJSONArray("timeline_members") ?: return false
        return (0 until members.length()).any { index -> members.optString(index) == wanted }
    }

    companion object {
        fun from(messages: JSONArray): List<TimelineRow> {
            // Duplicates are dropped first, keeping the first row per id, so previous and next
            // are always rows that stay.
            val projected = CallTimelineProjection.project(messages)
                .distinctBy { it.getString("id").removePrefix("local:") }
                .map(JSONObject::toString)
            // previous and next are the neighbouring rows' JSON in projected order. The first row
            // has no previous and the last has no next.
            return projected.mapIndexed { index, rowJson ->
                val rawId = JSONObject(rowJson).getString("id")
                TimelineRow(
                    rawId.removePrefix("local:"),
                    rowJson,
                    projected.getOrNull(index - 1),
                    projected.getOrNull(index + 1)
                )
            }
        }
    }
}
