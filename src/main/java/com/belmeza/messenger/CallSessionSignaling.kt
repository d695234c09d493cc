/*
 * Runs one signaling WebSocket for a call. It stores the session as the current socket and
 * announces the connection. It sends the opening signals, then passes each incoming text frame to
 * receiveSignal until the stream closes or a frame is rejected.
 */
package com.belmeza.messenger

import com.belmeza.messenger.diagnostics.AppLog
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

internal suspend fun CallSession.runSignalingSocket(session: DefaultClientWebSocketSession) {
    socket = session
    AppLog.info("call.signaling", "Signaling socket connected")
    listener.onState("WebRTC signaling подключён")
    // Only the callee sends the first ready, and both sides then send their current mute state.
    if (!initiator) sendEncryptedSignal(JSONObject().put("kind", "ready"))
    sendEncryptedSignal(JSONObject().put("kind", "media_state").put("muted", muted.get()))
    // The callee keeps announcing readiness until the caller's description arrives.
    val retryReady = session.launch {
        while (active.get() && !initiator && !remoteDescriptionSet.get()) {
            delay(1_000)
            if (!remoteDescriptionSet.get()) sendEncryptedSignal(JSONObject().put("kind", "ready"))
        }
    }
    try {
        for (frame in session.incoming) {
            // Frames larger than 1 MiB are rejected.
            if (frame.data.size > 1_048_576) throw IllegalArgumentException("Signaling message exceeds size limit")
            if (frame is Frame.Text) receiveSignal(frame.readText())
        }
    } finally {
        // The ready retries stop whether the loop ended normally or threw.
        retryReady.cancel()
    }
}
