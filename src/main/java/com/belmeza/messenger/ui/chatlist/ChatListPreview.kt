/*
 * Builds a chat's list preview: resolve prefers a non-blank draft, collapsed to one line, over the
 * message preview, and Value formats and searches the result.
 */
package com.belmeza.messenger.ui.chatlist

/** Chat-list preview text, preferring a non-blank draft over the last message. */
object ChatListPreview {
    data class Value(val text: String, val isDraft: Boolean) {
        fun label(draftLabel: String): String =
            if (isDraft) "$draftLabel: $text" else text

        fun matches(query: String, title: String, messagePreview: String): Boolean {
            val needle = query.trim().lowercase()
            // A whitespace-only query matches every chat; otherwise a match needs any of the three
            // strings to contain it, ignoring case.
            return needle.isEmpty() ||
                sequenceOf(title, messagePreview, text)
                    .any { it.lowercase().contains(needle) }
        }
    }

    fun resolve(messagePreview: String, draftText: String?): Value {
        val draft = draftText?.takeIf { it.isNotBlank() }
            ?: return Value(messagePreview, isDraft = false)
        // Example: "  hi\n  there " becomes "hi there".
        val singleLine = draft.trim().replace(whitespace, " ")
        return Value(singleLine, isDraft = true)
    }

    private val whitespace = Regex("""[\s\p{Z}]+""")
}
