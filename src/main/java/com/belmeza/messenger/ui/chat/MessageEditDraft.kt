/*
 * Immutable snapshot of an edit in progress: the target event, its text, the selection range, an
 * operation id, an attempted flag, and an optional base revision, caption flag and entities JSON.
 */
package com.belmeza.messenger.ui.chat

data class MessageEditDraft(
    val eventId: String,
    val text: String,
    val selectionStart: Int,
    val selectionEnd: Int,
    val operationId: String,
    val attempted: Boolean = false,
    val baseRevision: String? = null,
    val caption: Boolean = false,
    val entitiesJson: String = "[]",
)
