package com.belmeza.messenger.ui.chat

/** Session (DB path + device) + target identity drives one lifecycle-owned reply probe. */
internal data class ReplyTargetRequest(
    val databasePath: String,
    val deviceId: String,
    val conversationId: String,
    val eventId: String,
)
