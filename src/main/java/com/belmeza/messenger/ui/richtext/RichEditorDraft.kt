/*
 * Serializes an editor draft (its content, operation id, selection and flags) to versioned JSON
 * and back, with decode checking the size, version and operation id and clamping the selection to
 * the text.
 */
package com.belmeza.messenger.ui.richtext

import java.util.UUID

import org.json.JSONObject

class RichEditorDraft(
    val content: RichMessageContent,
    val operation: String = UUID.randomUUID().toString(),
    val selectionStart: Int = 0,
    val selectionEnd: Int = 0,
    val attempted: Boolean = false,
    val revision: String? = null
) {
    /**
     * Content is stored as a nested object, which decode reads back with getJSONObject.
     */
    fun encode(): String = JSONObject()
        .put("version", 1)
        .put("content", JSONObject(content.json()))
        .put("operation", operation)
        .put("start", selectionStart)
        .put("end", selectionEnd)
        .put("attempted", attempted)
        .put("revision", revision)
        .toString()

    companion object {
        fun decode(raw: String): RichEditorDraft {
            // Caps the input at 64 KiB of UTF-8 before any parsing.
            require(raw.toByteArray(Charsets.UTF_8).size <= 64 * 1024)
            val json = JSONObject(raw)
            // A missing version, or any version other than 1, throws.
            require(json.getInt("version") == 1)
            val content = RichMessageContent.parse(json.getJSONObject("content").toString(), true)
            // Parsing as a UUID rejects a malformed id and normalizes its form.
            val operation = UUID.fromString(json.getString("operation")).toString()
            // For example, a start of 120 over 80 characters of text becomes 80.
            val start = json.getInt("start").coerceIn(0, content.text.length)
            val end = json.getInt("end").coerceIn(0, content.text.length)
            return RichEditorDraft(
                content = content,
                operation = operation,
                selectionStart = start,
                selectionEnd = end,
                attempted = json.getBoolean("attempted"),
                // A missing or JSON-null revision comes back as "" or "null".
                revision = json.optString("revision").takeUnless { it.isEmpty() || it == "null" }
            )
        }
    }
}
