/*
 * VoiceRelayStandIn -- loopback stand-in for the voice relay voice-relay.example (not the product's
 * code), which CallSession reaches at https://voice-relay.example/v1/calls/ice-config and
 * wss://voice-relay.example/v2/ws. It serves the test certificate of keystore.p12 on port 443 of the
 * address the hosts file gives that name. A request is accepted when its bearer token is a live
 * session of the server stand-in's SQLite file (MESSENGER_SERVER_DB, else the system property
 * messenger.server.db that the test host sets), else 401. The ICE config names this relay as the
 * STUN/TURN server, with a credential for the token's device. The socket relays each text frame of a
 * "webrtc" envelope to the open sockets of its target_device_id, stamped with the sender's device.
 */
package loopback

import java.io.InputStream
import java.net.InetAddress
import java.net.Socket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

object VoiceRelayStandIn {
    private const val HOST = "voice-relay.example"
    private val sockets = ConcurrentHashMap<String, CopyOnWriteArrayList<Socket>>()
    private var started = false

    /**
     * Starts the relay once per process; while another process holds the port, the app meets that one
     * (which refuses this process's tokens) and the next start tries again.
     */
    @Synchronized
    fun start() {
        if (started) return
        val server = runCatching { loopbackTls().serverSocketFactory.createServerSocket(443, 50, InetAddress.getByName(HOST)) }.onFailure { System.err.println("VoiceRelayStandIn: not started: $it") }.getOrNull() ?: return
        started = true
        thread(isDaemon = true, name = "voice-relay") {
            while (true) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true, name = "voice-relay-client") { runCatching { socket.use(::serve) } }
            }
        }
    }

    private fun serve(socket: Socket) {
        val input = socket.getInputStream().buffered()
        val out = socket.getOutputStream()
        val (target, headers) = readRequest(input)
        val device = RealtimeStandIn.liveDevice(headers["authorization"].orEmpty().removePrefix("Bearer ").trim())
        fun respond(status: String, body: String = "") {
            out.write("HTTP/1.1 $status\r\nContent-Type: application/json\r\nContent-Length: ${body.toByteArray().size}\r\nConnection: close\r\n\r\n$body".toByteArray())
            out.flush()
        }
        when {
            target != "/v1/calls/ice-config" && target != "/v2/ws" -> respond("404 Not Found")
            device == null -> respond("401 Unauthorized")
            target == "/v1/calls/ice-config" -> respond("200 OK", JSONObject().put("ice_servers", JSONArray()
                .put(JSONObject().put("urls", JSONArray().put("stun:$HOST:3478")))
                .put(JSONObject().put("urls", JSONArray().put("turn:$HOST:3478?transport=udp")).put("username", device).put("credential", UUID.randomUUID().toString())),
            ).toString())
            headers["sec-websocket-key"] == null -> respond("400 Bad Request")
            else -> relay(socket, input, device, headers.getValue("sec-websocket-key"))
        }
    }

    private fun relay(socket: Socket, input: InputStream, device: String, key: String) {
        switchProtocols(socket, key)
        val own = sockets.getOrPut(device.lowercase()) { CopyOnWriteArrayList() }.apply { add(socket) }
        try {
            while (true) {
                val (opcode, payload) = readFrame(input) ?: break
                when (opcode) {
                    0x8 -> { send(socket, 0x8, payload); break }
                    0x9 -> send(socket, 0xA, payload)
                    0x1 -> runCatching {
                        val envelope = JSONObject(String(payload)).put("sender_device_id", device)
                        if (envelope.optString("type") == "webrtc") {
                            sockets[envelope.optString("target_device_id").lowercase()].orEmpty()
                                .forEach { peer -> runCatching { send(peer, 0x1, envelope.toString().toByteArray()) } }
                        }
                    }
                }
            }
        } finally {
            own.remove(socket)
        }
    }
}
