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

import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.Socket
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.sqlite.SQLiteConfig

object VoiceRelayStandIn {
    private const val HOST = "voice-relay.example"
    private const val GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
    private val sockets = ConcurrentHashMap<String, CopyOnWriteArrayList<Socket>>()
    private var started = false

    /**
     * Starts the relay once per process; while another process holds the port, the app meets that one
     * (which refuses this process's tokens) and the next start tries again.
     */
    @Synchronized
    fun start() {
        if (started) return
        val server = runCatching {
            val password = "loopback".toCharArray()
            val keys = KeyStore.getInstance("PKCS12").apply { File("stubs/loopback/keystore.p12").inputStream().use { load(it, password) } }
            val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
            SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
                .serverSocketFactory.createServerSocket(443, 50, InetAddress.getByName(HOST))
        }.onFailure { System.err.println("VoiceRelayStandIn: not started: $it") }.getOrNull() ?: return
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
        val target = readLine(input).split(' ').getOrNull(1)
        val headers = generateSequence { readLine(input).takeIf(String::isNotEmpty) }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val device = deviceOf(headers["authorization"].orEmpty().removePrefix("Bearer ").trim())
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
        val accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest("$key$GUID".toByteArray()))
        socket.getOutputStream().apply {
            write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n".toByteArray())
            flush()
        }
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

    /** The live session's device of [token], or null. */
    private fun deviceOf(token: String): String? = runCatching {
        val path = System.getenv("MESSENGER_SERVER_DB")?.takeIf(String::isNotEmpty) ?: System.getProperty("messenger.server.db")
        SQLiteConfig().apply { setReadOnly(true); busyTimeout = 1000 }.createConnection("jdbc:sqlite:$path").use { db ->
            db.prepareStatement(
                "SELECT s.device_id FROM sessions s JOIN devices d ON d.device_id = s.device_id" +
                    " WHERE s.access_token = ? AND s.access_expires_at > ? AND d.revoked_at IS NULL",
            ).use {
                it.setString(1, token)
                it.setLong(2, System.currentTimeMillis() / 1000)
                it.executeQuery().let { rows -> if (rows.next()) rows.getString(1) else null }
            }
        }
    }.getOrNull()
}
