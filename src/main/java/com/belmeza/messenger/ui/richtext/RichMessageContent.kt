/*
 * Holds a message's plain text with JSON arrays of inline entities and block ranges, all measured
 * in UTF-16 offsets, and writes them out as a versioned JSON object. validate enforces size
 * limits, entity nesting and link rules, and requires blocks to be ordered, non-overlapping,
 * separated only by whitespace and never splitting a surrogate pair. The editing methods build a
 * new instance and validate it: withText remaps ranges onto new text, withEntity appends one
 * entity, and withBlock retypes the whole lines under a range. fillGaps then wraps uncovered
 * non-blank text in fresh paragraph blocks so that validate's whitespace-gap rule holds.
 */
package com.belmeza.messenger.ui.richtext

import com.belmeza.messenger.ui.chat.CaptionEntities
import com.belmeza.messenger.ui.settings.BrowserLinkPolicy
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor does not validate, so content built directly is unchecked until validate runs.
 */
class RichMessageContent(
    val text: String,
    val entities: JSONArray = JSONArray(),
    val blocks: JSONArray = JSONArray(),
) {
    /**
     * Version 1 is the only value parse accepts.
     */
    fun json(): String = JSONObject()
        .put("version", 1)
        .put("text", text)
        .put("entities", entities)
        .put("blocks", blocks)
        .toString()

    /**
     * Every check throws IllegalArgumentException through require, and the same instance is
     * returned so calls can be chained.
     */
    fun validate(allowEmpty: Boolean = false): RichMessageContent {
        // The limit counts UTF-8 bytes, not characters, so 2048 two-byte characters already reach
        // it.
        require(text.toByteArray(Charsets.UTF_8).size <= 4096)
        require(allowEmpty || text.isNotBlank())
        // The checks run on the list returned by CaptionEntities.parse, and each entity is
        // compared with every earlier one.
        val parsed = CaptionEntities.parse(text, entities.toString())
        parsed.forEachIndexed { index, entity ->
            val start = entity.getInt("offset_utf16")
            val end = start + entity.getInt("length_utf16")
            if (entity.getString("kind") == "link") {
                val url = entity.getString("url")
                require(url.length <= 2048 && BrowserLinkPolicy.isAllowed(url))
            }
            parsed.take(index).forEach { previous ->
                val previousStart = previous.getInt("offset_utf16")
                val previousEnd = previousStart + previous.getInt("length_utf16")
                // Ranges are half-open, so [0,5) and [5,8) only touch and are not treated as
                // overlapping; ranges that do overlap must nest fully.
                if (start < previousEnd && previousStart < end) {
                    val nested = (start >= previousStart && end <= previousEnd) ||
                        (previousStart >= start && previousEnd <= end)
                    require(nested)
                    val linkOrCode = setOf("link", "code")
                    // Link and code entities may not overlap each other or another of their own
                    // kind.
                    require(!(entity.getString("kind") in linkOrCode && previous.getString("kind") in linkOrCode))
                }
            }
        }
        require(blocks.length() <= 128)
        // previousListDepth of -1 means no list item came just before, so a new list must start at
        // depth 0; tableCells counts across every table in the message.
        val ids = linkedSetOf<String>()
        var cursor = 0
        var previousListDepth = -1
        var tableCells = 0
        repeat(blocks.length()) { index ->
            val block = blocks.getJSONObject(index)
            // A malformed id makes fromString throw, and the all-zero UUID is refused.
            val id = java.util.UUID.fromString(block.getString("id"))
            require(id != java.util.UUID(0, 0)); require(ids.add(id.toString()))
            val start = block.getInt("offset_utf16"); val length = block.getInt("length_utf16")
            // Comparing length with text.length - start avoids adding start + length before the
            // range is known to fit.
            require(length > 0 && start >= cursor && start <= text.length && length <= text.length - start)
            require(boundary(text, start) && boundary(text, start + length))
            // Text between consecutive blocks may only be whitespace.
            require(text.substring(cursor, start).isBlank())
            require(block.getString("kind") in setOf("paragraph", "heading", "list_item", "quote", "code_block", "table"))
            require(block.getString("kind") != "heading" || block.getInt("level") in 1..3)
            if (block.getString("kind") == "list_item") {
                require(block.getInt("depth") in 0..3 && block.getInt("index") in 1..65535)
                // Depth can rise by at most one per item, so depths 0,1,2 pass but 0,2 fails; any
                // non-list block resets the chain.
                require(block.getInt("depth") <= previousListDepth + 1)
                previousListDepth = block.getInt("depth")
            } else previousListDepth = -1
            if (block.getString("kind") == "table") {
                val rows = block.getJSONArray("rows")
                require(rows.length() in 1..32)
                // Cells must come in order within the block, separated by whitespace, and may be
                // empty.
                var tableCursor = start
                repeat(rows.length()) { rowIndex ->
                    val row = rows.getJSONArray(rowIndex)
                    require(row.length() in 1..8)
                    tableCells += row.length()
                    require(tableCells <= 256)
                    repeat(row.length()) { columnIndex ->
                        val cell = row.getJSONObject(columnIndex)
                        val cellStart = cell.getInt("offset_utf16")
                        val cellLength = cell.getInt("length_utf16")
                        require(cellStart >= tableCursor && cellLength >= 0 &&
                            cellStart <= start + length && cellLength <= start + length - cellStart)
                        require(boundary(text, cellStart) && boundary(text, cellStart + cellLength))
                        require(text.substring(tableCursor, cellStart).isBlank())
                        tableCursor = cellStart + cellLength
                    }
                }
                require(text.substring(tableCursor, start + length).isBlank())
            }
            if (block.getString("kind") == "code_block") {
                val language = block.optString("language")
                // && binds tighter than ||, so each character is either an ASCII letter or digit,
                // or one of _+-; a missing key gives an empty language, which passes.
                require(language.length <= 32 && language.all { it.isLetterOrDigit() && it.code < 128 || it in "_+-" })
            }
            cursor = start + length
        }
        // With no blocks the text is unconstrained; otherwise only whitespace may follow the last
        // block.
        require(blocks.length() == 0 || text.substring(cursor).isBlank())
        return this
    }

    fun withText(next: String): RichMessageContent {
        if (next == text) return this
        // Table cell ranges are not remapped, so any table makes the edit fail.
        repeat(blocks.length()) { require(blocks.getJSONObject(it).optString("kind") != "table") }
        val adjustedEntities = CaptionEntities.remap(text, next, entities.toString())
        // Block ranges are remapped through the entity remapper as "bold" entities.
        val blockRangesJson = CaptionEntities.remap(
            text,
            next,
            JSONArray().apply {
                // Each block is copied before its kind is changed, so the stored blocks stay
                // untouched and their ids survive the remap.
                repeat(blocks.length()) { put(JSONObject(blocks.getJSONObject(it).toString()).put("kind", "bold")) }
            }.toString(),
        )
        val remappedBlocks = JSONArray(blockRangesJson)
        val blockById = linkedMapOf<String, JSONObject>()
        repeat(blocks.length()) { blockById[blocks.getJSONObject(it).getString("id")] = blocks.getJSONObject(it) }
        val adjustedBlocks = JSONArray()
        repeat(remappedBlocks.length()) { index ->
            val moved = remappedBlocks.getJSONObject(index)
            // The remapper's output drives the result, so any block it drops is gone from the new
            // content.
            val previous = blockById[moved.getString("id")] ?: return@repeat
            // When text is only appended and the block ended at the old end, the block grows by
            // the appended count; going from "ab" to "abcd" adds 2 to the remapped length.
            val insertedAtEnd = next.startsWith(text) &&
                previous.getInt("offset_utf16") + previous.getInt("length_utf16") == text.length
            if (insertedAtEnd) {
                moved.put("length_utf16", moved.getInt("length_utf16") + next.length - text.length)
            }
            adjustedBlocks.put(
                JSONObject(previous.toString())
                    .put("offset_utf16", moved.getInt("offset_utf16"))
                    .put("length_utf16", moved.getInt("length_utf16")),
            )
        }
        // allowEmpty lets the edit clear the text entirely, and fillGaps covers text the remapped
        // blocks no longer reach.
        return RichMessageContent(next, JSONArray(adjustedEntities), fillGaps(next, adjustedBlocks))
            .validate(allowEmpty = true)
    }

    /**
     * Validation runs without allowEmpty, so this fails on blank text.
     */
    fun withEntity(kind: String, start: Int, end: Int, url: String? = null): RichMessageContent {
        require(start >= 0 && end > start && end <= text.length && boundary(text, start) && boundary(text, end))
        val next = JSONArray(entities.toString()).put(JSONObject()
            .put("kind", kind).put("offset_utf16", start).put("length_utf16", end - start)
            .also { if (url != null) it.put("url", url) })
        return RichMessageContent(text, next, blocks).validate()
    }

    fun withBlock(kind: String, start: Int, end: Int, language: String = ""): RichMessageContent {
        require(start >= 0 && end > start && end <= text.length)
        // The range widens to whole lines: in "ab\ncd" with start 4 and end 5, lineStart is 3 and,
        // with no later newline, lineEnd is 5.
        val lineStart = text.lastIndexOf('\n', (start - 1).coerceAtLeast(-1)) + 1
        val lineEnd = text.indexOf('\n', end - 1).let { if (it >= 0) it else text.length }
        val next = JSONArray()
        repeat(blocks.length()) { index ->
            val block = blocks.getJSONObject(index)
            val blockStart = block.getInt("offset_utf16")
            val blockEnd = blockStart + block.getInt("length_utf16")
            // Parts of an overlapping block outside the lines are kept as new paragraphs with
            // fresh ids, losing the original kind.
            if (blockEnd <= lineStart || blockStart >= lineEnd) {
                next.put(block)
            } else {
                if (blockStart < lineStart) next.put(paragraph(blockStart, lineStart - blockStart))
                if (blockEnd > lineEnd) next.put(paragraph(lineEnd, blockEnd - lineEnd))
            }
        }
        next.put(paragraph(lineStart, lineEnd - lineStart).put("kind", kind).also {
            when (kind) {
                "heading" -> it.put("level", 1)
                "code_block" -> it.put("language", language)
                "list_item" -> it.put("depth", 0).put("ordered", false).put("index", 1)
            }
        })
        // The new block was added last, so fillGaps sorts by offset before the order check in
        // validate.
        return RichMessageContent(text, entities, fillGaps(text, next)).validate()
    }

    companion object {
        fun parse(raw: String, allowEmpty: Boolean = false): RichMessageContent {
            // The raw input is capped at 65536 UTF-8 bytes, and missing entity or block arrays
            // default to empty.
            require(raw.toByteArray(Charsets.UTF_8).size <= 65536)
            val root = JSONObject(raw); require(root.getInt("version") == 1)
            return RichMessageContent(
                root.getString("text"),
                root.optJSONArray("entities") ?: JSONArray(),
                root.optJSONArray("blocks") ?: JSONArray(),
            ).validate(allowEmpty)
        }

        /**
         * Only an offset that falls between a high and a low surrogate fails; 0 and text.length
         * always pass.
         */
        fun boundary(text: String, at: Int): Boolean =
            at in 0..text.length &&
                (at <= 0 || at >= text.length ||
                    !Character.isHighSurrogate(text[at - 1]) || !Character.isLowSurrogate(text[at]))

        private fun paragraph(start: Int, length: Int) = JSONObject()
            .put("id", java.util.UUID.randomUUID().toString())
            .put("kind", "paragraph").put("offset_utf16", start).put("length_utf16", length)

        private fun fillGaps(text: String, source: JSONArray): JSONArray {
            // Empty text gets no blocks at all, which validate accepts for zero blocks.
            if (text.isEmpty()) return JSONArray()
            val next = JSONArray(); var cursor = 0
            (0 until source.length()).map { source.getJSONObject(it) }.sortedBy { it.getInt("offset_utf16") }.forEach { block ->
                val start = block.getInt("offset_utf16")
                // Whitespace-only gaps stay uncovered because validate allows them.
                if (start > cursor && text.substring(cursor, start).isNotBlank()) {
                    next.put(paragraph(cursor, start - cursor))
                }
                next.put(block)
                cursor = start + block.getInt("length_utf16")
            }
            if (cursor < text.length && text.substring(cursor).isNotBlank()) {
                next.put(paragraph(cursor, text.length - cursor))
            }
            return next
        }
    }
}
