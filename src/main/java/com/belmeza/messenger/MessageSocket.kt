/*
 * Maintains a realtime WebSocket for the messenger and reports its activity to a caller-supplied
 * Listener. Connection handling is delegated to a RealtimeConnectionOwner. The owner gets an
 * adapter that forwards every callback to the Listener, plus a block that runs one connection
 * attempt. Each attempt opens the socket with the access token as a bearer header and calls
 * attempt.connected() once the session is open. It then calls attempt.event() for each text frame
 * and tears down its own HTTP client on exit. start, reconnect and close pass straight through to
 * the owner.
 */
package com.belmeza.messenger

import com.belmeza.messenger.delivery.RealtimeConnectionOwner
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.websocket.Frame
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext

class MessageSocket(
    private val accessToken: String,
    private val listener: Listener,
) {
    /**
     * Implementers must handle events and connection changes, while onFailure defaults to doing
     * nothing.
     */
    interface Listener {
        fun onEvent()
        fun onConnectionChanged(connected: Boolean)
        fun onFailure(error: Exception) = Unit
    }

    private val owner = RealtimeConnectionOwner(
        object : RealtimeConnectionOwner.Listener {
            override fun onEvent() = listener.onEvent()
            override fun onConnectionChanged(connected: Boolean) =
                listener.onConnectionChanged(connected)

            override fun onFailure(error: Exception) = listener.onFailure(error)
        },
        { attempt ->
            val client = newClient()
            try {
                client.webSocket({
                    url(WSS_URL)
                    header("Authorization", "Bearer $accessToken")
                }) {
                    attempt.connected()
                    for (frame in incoming) {
                        // The size check runs on every frame before the type filter, so an
                        // oversized frame of any kind throws IllegalArgumentException and ends the
                        // attempt. For example, a 1048577-byte payload throws, and a 1048576-byte
                        // one passes.
                        require(frame.data.size <= MAX_FRAME_BYTES) {
                            "Realtime message exceeds size limit"
                        }
                        // Non-text frames that pass the size check produce no event.
                        if (frame is Frame.Text) {
                            attempt.event()
                        }
                    }
                }
            } finally {
                // NonCancellable lets teardown finish even when the attempt's coroutine is being
                // cancelled. The jobs are captured before cancelling, then joined after close(),
                // so the block returns only once the client and engine jobs have completed.
                withContext(NonCancellable) {
                    val clientJob = client.coroutineContext[Job]
                    val engineJob = client.engine.coroutineContext[Job]
                    client.coroutineContext.cancel()
                    client.engine.coroutineContext.cancel()
                    try {
                        client.close()
                    } finally {
                        clientJob?.join()
                        engineJob?.join()
                    }
                }
            }
        },
    )

    /**
     * OkHttp gives up on a connect after 10 seconds, pings every 20 seconds and does not retry
     * failed connections on its own.
     */
    private fun newClient(): HttpClient = HttpClient(OkHttp) {
        engine {
            config {
                connectTimeout(10, TimeUnit.SECONDS)
                pingInterval(20, TimeUnit.SECONDS)
                retryOnConnectionFailure(false)
            }
        }
        install(WebSockets)
    }

    /**
     * These three calls only forward to the owner; this class adds no state of its own around
     * them.
     */
    fun start() = owner.start()

    fun reconnect() = owner.reconnect()

    fun close() = owner.close()

    private companion object {
        const val WSS_URL = "wss://messenger.example/v2/ws"

        // Largest accepted frame payload: 1 MiB.
        const val MAX_FRAME_BYTES = 1048576
    }
}
