package com.belmeza.messenger.ui.chat

/**
 * What a timeline message shows, as [MessagePresentation.fromJson] maps the content kind.
 */
internal enum class MessageKind {
    TEXT,
    REPLY,
    VOICE,
    IMAGE,
    VIDEO,
    FILE,
    CALL,
    SYSTEM,
    UNSUPPORTED,
    DELETED,
}
