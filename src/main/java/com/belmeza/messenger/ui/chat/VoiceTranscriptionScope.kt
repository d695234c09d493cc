package com.belmeza.messenger.ui.chat

/**
 * Identifies which database, device and conversation a transcription was started for, so a late
 * result can be dropped once any of them changes.
 */
data class VoiceTranscriptionScope(
    val databasePath: String,
    val deviceId: String,
    val conversationId: String,
) {
    /** A result is applicable only when all identities still match the current owner. */
    fun accepts(
        databasePath: String,
        deviceId: String?,
        conversationId: String?,
        attached: Boolean,
    ): Boolean =
        attached &&
            this.databasePath == databasePath &&
            this.deviceId == deviceId &&
            this.conversationId == conversationId
}
