package com.belmeza.messenger.ui.chat

/**
 * Defaults describe an editor with no open edit; scope and eventId stay null until one is opened.
 */
internal data class MessageEditState(
    val scope: MessageEditScope? = null,
    val eventId: String? = null,
    val text: String = "",
    val selectionStart: Int = 0,
    val selectionEnd: Int = 0,
    val phase: MessageEditPhase = MessageEditPhase.IDLE,
    val error: MessageEditError? = null,
    val savedRevision: Long = 0,
    /** Original text of the message the editor was opened on. */
    val latestOriginal: String? = null,
)
