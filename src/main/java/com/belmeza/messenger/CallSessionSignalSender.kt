/*
 * Writes a JSON request to the signaling WebSocket as one text frame.
 */
package com.belmeza.messenger

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame
import org.json.JSONObject

internal suspend fun CallSession.sendSignalFrame(session: DefaultClientWebSocketSession, request: JSONObject) {
    // A failed send ends the call, but only while the call is still active, and the error text
    // goes into the stop reason.
    runCatching { session.send(Frame.Text(request.toString())) }
        .onFailure { error -> if (active.get()) stopInternal("Signaling: ${CallSession.safeMessage(error)}") }
}

internal suspend fun CallSession.sendStopSignal(session: DefaultClientWebSocketSession, request: JSONObject) {
    // Send failures are dropped here and never end the call.
    runCatching { session.send(Frame.Text(request.toString())) }
}
