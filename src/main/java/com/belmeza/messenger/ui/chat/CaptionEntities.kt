/*
 * Validates, shifts and renders formatting entities, which are stored as a JSON array of objects
 * with kind, offset_utf16 and length_utf16 over a caption. remap and styled both call parse first,
 * so a malformed array makes them throw instead of returning partial results. remap carries the
 * entities across a text edit, and styled turns them into Android spans, masking spoilers unless
 * reveal is set. Offsets count UTF-16 units, the same as String indices.
 */
package com.belmeza.messenger.ui.chat

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.text.style.UnderlineSpan
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object CaptionEntities {
    /**
     * Only these kinds pass parse; styled draws no span for spoiler, and link only gets an
     * underline.
     */
    private val kinds = setOf("bold", "italic", "underline", "strike", "code", "spoiler", "link")
    // An index is a valid boundary unless it splits a surrogate pair.
    private fun boundary(text: String, index: Int) = index in 0..text.length && (index <= 0 || index >= text.length || !text[index - 1].isHighSurrogate() || !text[index].isLowSurrogate())
    /**
     * Returns the array's own objects after checking them; the first bad entity aborts the call
     * with IllegalArgumentException or JSONException.
     */
    @Throws(JSONException::class) fun parse(text: String, raw: String): List<JSONObject> {
        require(raw.length <= 65_536)
        val array = JSONArray(raw)
        require(array.length() <= 256)
        return (0 until array.length()).map { index ->
            array.getJSONObject(index).also { entity ->
                val offset = entity.getInt("offset_utf16")
                val length = entity.getInt("length_utf16")
                // The check is written as length <= text.length - offset so that offset + length
                // cannot overflow; empty entities are rejected.
                require(length > 0 && offset >= 0 && length <= text.length - offset)
                require(boundary(text, offset) && boundary(text, offset + length))
                require(entity.getString("kind") in kinds)
            }
        }
    }
    @Throws(JSONException::class) fun remap(before: String, after: String, raw: String): String {
        val entities = parse(before, raw)
        if (before == after) return raw
        // Find the edited range by trimming the common prefix and suffix.
        var start = 0
        while (start < minOf(before.length, after.length) && before[start] == after[start]) ++start
        // Backs the start off so the edit never begins inside a surrogate pair in either string.
        while (start > 0 && (!boundary(before, start) || !boundary(after, start))) --start
        var oldEnd = before.length
        var newEnd = after.length
        while (oldEnd > start && newEnd > start && before[oldEnd - 1] == after[newEnd - 1]) { --oldEnd; --newEnd }
        // Moves both ends forward together until each lands at a position that does not split a
        // surrogate pair.
        while (oldEnd < before.length && newEnd < after.length && (!boundary(before, oldEnd) || !boundary(after, newEnd))) { ++oldEnd; ++newEnd }
        // Example: "hello world" to "hello brave world" gives start 6, oldEnd 6 and newEnd 12, so
        // delta is 6 and an entity on "world" moves from 6..11 to 12..17.
        val delta = newEnd - oldEnd
        val remapped = JSONArray()
        entities.forEach { entity ->
            val offset = entity.getInt("offset_utf16")
            val end = offset + entity.getInt("length_utf16")
            // Entities that end before the edit keep their range, entities after it shift by
            // delta, and entities covering it stretch or shrink; partial overlaps are dropped.
            val mapped = when {
                end <= start -> offset to end
                offset >= oldEnd -> offset + delta to end + delta
                offset <= start && end >= oldEnd -> offset to end + delta
                else -> null
            }
            // Writes the new range onto a copy and drops any result that became empty or splits a
            // surrogate pair.
            if (mapped != null && mapped.second > mapped.first && boundary(after, mapped.first) && boundary(after, mapped.second)) remapped.put(JSONObject(entity.toString()).put("offset_utf16", mapped.first).put("length_utf16", mapped.second - mapped.first))
        }
        return remapped.toString()
    }
    @Throws(JSONException::class) fun styled(text: String, raw: String, reveal: Boolean = false): CharSequence {
        val entities = parse(text, raw)
        val visible = StringBuilder(text)
        // Uses one bullet per UTF-16 unit, so the length and every other entity's offsets stay
        // valid.
        if (!reveal) entities.filter { it.getString("kind") == "spoiler" }.forEach { spoiler ->
            val offset = spoiler.getInt("offset_utf16")
            val end = offset + spoiler.getInt("length_utf16")
            visible.replace(offset, end, "•".repeat(end - offset))
        }
        return SpannableString(visible).apply {
            entities.forEach { entity ->
                val offset = entity.getInt("offset_utf16")
                val end = offset + entity.getInt("length_utf16")
                val decoration = when (entity.getString("kind")) {
                    "bold" -> StyleSpan(Typeface.BOLD)
                    "italic" -> StyleSpan(Typeface.ITALIC)
                    "underline" -> UnderlineSpan()
                    "strike" -> StrikethroughSpan()
                    "code" -> TypefaceSpan("monospace")
                    "link" -> UnderlineSpan()
                    else -> null
                }
                if (decoration != null) setSpan(decoration, offset, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
    }
}
