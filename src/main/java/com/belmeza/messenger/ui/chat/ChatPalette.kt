package com.belmeza.messenger.ui.chat

/** Value bundle of colours used by the chat views. */
data class ChatPalette(
    val incoming: Int,
    val outgoing: Int,
    val raised: Int,
    val text: Int,
    val secondaryText: Int,
    val incomingMetadata: Int,
    val outgoingMetadata: Int,
    val accent: Int,
    val onAccent: Int,
    val divider: Int,
    val danger: Int,
    val selected: Int,
)
