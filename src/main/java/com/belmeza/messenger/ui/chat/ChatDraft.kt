/*
 * Unsent draft state with text, selection index and optional reply details; the defaults describe
 * an empty draft.
 */
package com.belmeza.messenger.ui.chat

internal data class ChatDraft(
    val text: String = "",
    val replyId: String? = null,
    val replyPreview: String? = null,
    val selection: Int = 0,
    val replyDeleted: Boolean = false,
    val replyQuote: String? = null,
)
