package com.belmeza.messenger.ui.richtext

import java.security.MessageDigest

class RichEditorScope(
    val databasePath: String,
    val deviceId: String,
    val conversationId: String,
    val targetId: String? = null
) {
    internal fun key(): String {
        // Each part is length-prefixed so different splits of the same text give different keys.
        val payload = listOf(databasePath, deviceId, conversationId, targetId.orEmpty())
            .joinToString("") { "${it.length}:$it" }
        // Hashing gives a fixed key of 64 hex chars; a null target and an empty one share it.
        val bytes = MessageDigest.getInstance("SHA-256").digest(payload.toByteArray())
        return "rich_editor_v1_${bytes.joinToString("") { "%02x".format(it) }}"
    }
}
