/*
 * LoopbackWss -- a plain WebSocket-over-TLS server for the loopback stand-ins (not the product's code).
 * It serves the test certificate of keystore.p12 (alias loopback, password loopback) on port 443 of
 * a host that the hosts file maps to a loopback address, answers the WebSocket handshake (RFC 6455)
 * on one path when [accept] gives 101 (else that HTTP status), sends text frames to every open
 * socket, answers pings and closes on the client's close frame.
 */
package loopback

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.Socket
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

class LoopbackWss(
    host: String,
    private val path: String,
    private val accept: (headers: Map<String, String>) -> Int = { 101 },
) : Closeable {
    private val sockets = CopyOnWriteArrayList<Socket>()
    private val server = loopbackTls().serverSocketFactory.createServerSocket(443, 50, InetAddress.getByName(host))

    init {
        thread(isDaemon = true, name = "loopback-wss-$host") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true, name = "loopback-wss-client") { runCatching { serve(socket) } }
            }
        }
    }

    /** Sends [text] as one frame to every open socket; a socket that fails is dropped. */
    fun broadcast(text: String) = sockets.forEach { socket ->
        runCatching { send(socket, 0x1, text.toByteArray()) }.onFailure { sockets.remove(socket); socket.close() }
    }

    override fun close() {
        server.close()
        sockets.forEach(Socket::close)
    }

    private fun serve(socket: Socket) = socket.use {
        val input = socket.getInputStream().buffered()
        val (target, headers) = readRequest(input)
        val key = headers["sec-websocket-key"]
        // Only the path and the Sec-WebSocket-Key are checked; the Upgrade, Connection and
        // Sec-WebSocket-Version headers that RFC 6455 has a server check are not.
        val status = if (target != path || key == null) 404 else accept(headers)
        if (status != 101) {
            socket.getOutputStream().apply {
                write("HTTP/1.1 $status Refused\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
                flush()
            }
            return
        }
        switchProtocols(socket, key!!)
        sockets += socket
        try {
            while (true) {
                val (opcode, payload) = readFrame(input) ?: break
                if (opcode == 0x8) { send(socket, 0x8, payload); break }
                if (opcode == 0x9) send(socket, 0xA, payload)
            }
        } finally {
            sockets -= socket
        }
    }
}

// The TLS, HTTP and WebSocket parts that the loopback stand-ins share (VoiceRelayStandIn and UpdateServer too).

/** A TLS server context with the test certificate of keystore.p12 (alias loopback, password loopback). */
internal fun loopbackTls(): SSLContext {
    val password = "loopback".toCharArray()
    val keys = KeyStore.getInstance("PKCS12").apply { File("stubs/loopback/keystore.p12").inputStream().use { load(it, password) } }
    val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
    return SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
}

/** An HTTP request's target and its headers, with the names in lower case. */
internal fun readRequest(input: InputStream): Pair<String?, Map<String, String>> {
    val target = readLine(input).split(' ').getOrNull(1)
    val headers = generateSequence { readLine(input).takeIf(String::isNotEmpty) }
        .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
    return target to headers
}

/** Accepts the WebSocket handshake of [key] (RFC 6455): 101 with its Sec-WebSocket-Accept. */
internal fun switchProtocols(socket: Socket, key: String) {
    val digest = MessageDigest.getInstance("SHA-1").digest("${key}258EAFA5-E914-47DA-95CA-C5AB0DC85B11".toByteArray())
    socket.getOutputStream().apply {
        write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
            "Sec-WebSocket-Accept: ${Base64.getEncoder().encodeToString(digest)}\r\n\r\n").toByteArray())
        flush()
    }
}

internal fun readLine(input: InputStream): String {
    val line = ByteArrayOutputStream()
    while (true) {
        val b = input.read()
        if (b < 0 || b == '\n'.code) break
        if (b != '\r'.code) line.write(b)
    }
    return line.toString(Charsets.UTF_8)
}

/** One client frame (opcode, unmasked payload), or null at the end of the stream. */
internal fun readFrame(input: InputStream): Pair<Int, ByteArray>? {
    val data = DataInputStream(input)
    val first = input.read()
    val second = input.read()
    if (first < 0 || second < 0) return null
    val length = when (val n = second and 0x7F) {
        126 -> data.readUnsignedShort().toLong()
        127 -> data.readLong()
        else -> n.toLong()
    }
    val mask = if (second and 0x80 != 0) data.readNBytes(4) else null
    val payload = data.readNBytes(length.toInt())
    if (mask != null) for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
    // FIN and the reserved bits are dropped, so a fragmented message comes back frame by frame,
    // not joined into one message as RFC 6455 describes.
    return (first and 0x0F) to payload
}

internal fun send(socket: Socket, opcode: Int, payload: ByteArray) = synchronized(socket) {
    val frame = ByteArrayOutputStream()
    frame.write(0x80 or opcode)
    when {
        payload.size < 126 -> frame.write(payload.size)
        payload.size < 65536 -> { frame.write(126); frame.write(payload.size shr 8); frame.write(payload.size and 0xFF) }
        else -> { frame.write(127); for (shift in 56 downTo 0 step 8) frame.write((payload.size.toLong() shr shift).toInt() and 0xFF) }
    }
    frame.write(payload)
    socket.getOutputStream().apply { write(frame.toByteArray()); flush() }
}
