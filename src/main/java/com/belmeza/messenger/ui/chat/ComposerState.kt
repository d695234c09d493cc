/*
 * Immutable composer snapshot: drafts per string key, the key sets marked loaded, saving or
 * legacy, one error flag, and an outbox revision counter.
 */
package com.belmeza.messenger.ui.chat

internal data class ComposerState(
    val drafts: Map<String, ChatDraft> = emptyMap(),
    val loaded: Set<String> = emptySet(),
    val saving: Set<String> = emptySet(),
    val errorConversation: String? = null,
    val error: Boolean = false,
    val outboxRevision: Long = 0,
    val legacyDrafts: Set<String> = emptySet()
)
