/*
 * Asks the native bridge for a reply target's state and maps the JSON answer onto
 * ReplyTargetStatus. The lookup runs on the IO dispatcher.
 */
package com.belmeza.messenger

import com.belmeza.messenger.ui.chat.ReplyTargetRequest
import com.belmeza.messenger.ui.chat.ReplyTargetStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private fun lookupReplyTargetStatus(request: ReplyTargetRequest): ReplyTargetStatus {
    // A malformed response makes this constructor throw, and the exception is not caught here.
    val response = JSONObject(
        NativeBridge.replyTargetState(
            request.databasePath,
            request.deviceId,
            request.conversationId,
            request.eventId
        )
    )
    // On success the state field names the status, otherwise errorCode does.
    val name = if (response.optBoolean("ok")) response.optString("state") else response.optString("errorCode")
    // Any name that is not an exact constant name, including a missing field, falls back to ERROR.
    return ReplyTargetStatus.values().firstOrNull { it.name == name } ?: ReplyTargetStatus.ERROR
}

/**
 * Moves the native call off the caller's thread onto Dispatchers.IO.
 */
internal suspend fun loadReplyTargetStatus(request: ReplyTargetRequest): ReplyTargetStatus = withContext(Dispatchers.IO) {
    lookupReplyTargetStatus(request)
}
