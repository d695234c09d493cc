/*
 * Value-compared key of database path, device id and conversation id.
 */
package com.belmeza.messenger.ui.chat

internal data class MessageEditScope(
    val databasePath: String,
    val deviceId: String,
    val conversationId: String,
)
