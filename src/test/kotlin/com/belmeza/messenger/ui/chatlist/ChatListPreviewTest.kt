/*
 * Checks ChatListPreview: a non-blank draft replaces the last message as one collapsed line marked
 * as a draft, and search matches the query against the title, last message or draft. resolve()
 * produces the Value; label() and matches() work on it.
 */
package com.belmeza.messenger.ui.chatlist

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatListPreviewTest {
    @Test
    fun aNonBlankDraftReplacesTheLastMessageOnOneLine() {
        // With no draft, the last message is shown unmarked.
        assertEquals(ChatListPreview.Value("last", isDraft = false), ChatListPreview.resolve("last", null))
        // A draft of only whitespace, including a no-break space, counts as none.
        assertEquals(ChatListPreview.Value("last", isDraft = false), ChatListPreview.resolve("last", " \n\u00A0"))
        // Runs of whitespace, newlines, no-break and em spaces collapse to single spaces and the
        // ends are trimmed.
        val draft = ChatListPreview.resolve("last", "  see\n\n you\u00A0\u2003soon \n")
        assertEquals(ChatListPreview.Value("see you soon", isDraft = true), draft)
        // A draft gets its label, a colon and a space, before the text.
        assertEquals("Draft: see you soon", draft.label("Draft"))
        assertEquals("last", ChatListPreview.resolve("last", null).label("Draft"))
    }

    @Test
    fun searchMatchesTitleMessageOrDraftIgnoringCase() {
        val value = ChatListPreview.resolve("Lunch at noon", "Bring the MAPS")
        // A blank query matches everything.
        assertTrue(value.matches("  ", "Ann", "Lunch at noon"))
        assertTrue(value.matches("ann", "Ann", "Lunch at noon"))
        // The query is trimmed and compared ignoring case.
        assertTrue(value.matches(" NOON ", "Ann", "Lunch at noon"))
        // The draft text is searched too, ignoring case.
        assertTrue(value.matches("maps", "Ann", "Lunch at noon"))
        assertFalse(value.matches("dinner", "Ann", "Lunch at noon"))
    }
}
