package com.belmeza.messenger.ui.chat

import org.json.JSONObject

/**
 * A quoted range of a message's text, kept as JSON ({"start", "end", "text"}) in the draft and in
 * the queued reply.
 */
data class ReplyQuoteSelection(val start: Int, val end: Int, val text: String) {
    /** The quoted text while [body] still holds it at the same range, else null. */
    fun resolve(body: String): String? =
        body.takeIf { end <= it.length }?.substring(start, end)?.takeIf { it == text }

    fun toJson(): String = JSONObject().put("start", start).put("end", end).put("text", text).toString()

    companion object {
        const val MAX_LENGTH = 1024

        /** The selected range of [body] (either direction), or null when it is empty or longer than [MAX_LENGTH]. */
        fun select(body: String, selectionStart: Int, selectionEnd: Int): ReplyQuoteSelection? {
            val start = minOf(selectionStart, selectionEnd).coerceIn(0, body.length)
            val end = maxOf(selectionStart, selectionEnd).coerceIn(0, body.length)
            if (start == end || end - start > MAX_LENGTH) return null
            return ReplyQuoteSelection(start, end, body.substring(start, end))
        }

        /** Throws JSONException or IllegalArgumentException for a corrupt quote. */
        fun fromJson(json: String): ReplyQuoteSelection {
            val value = JSONObject(json)
            val selection = ReplyQuoteSelection(value.getInt("start"), value.getInt("end"), value.getString("text"))
            require(selection.start in 0 until selection.end && selection.text.length == selection.end - selection.start)
            return selection
        }
    }
}
