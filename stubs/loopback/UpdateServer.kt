// Loopback stand-in for the app's update server, https://downloads.example (UpdateRepository,
// UpdateCheckWorker, UpdateCoordinator), which can't be had here. HTTPS with the test certificate
// (keystore.p12) on port 443 of the address that the hosts file gives downloads.example. It serves
// the files under [UpdateServer.root] by path, as they are: the manifest android-update.json and
// the APKs that a test or the start writes there. A Range request ("bytes=N-" or "bytes=N-M") gets
// 206 with that part, or 416 when it starts at or past the end. Test sources only (pom.xml).
package com.belmeza.messenger

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import loopback.loopbackTls

object UpdateServer {
    const val HOST = "downloads.example"
    val root: File = File("target/update-server").absoluteFile
    private var server: HttpsServer? = null

    /** Starts the server once per JVM; returns the directory it serves. */
    @Synchronized
    fun start(): File {
        root.mkdirs()
        if (server != null) return root
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByName(HOST), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(loopbackTls())
            executor = Executors.newCachedThreadPool { Thread(it, "update-server").apply { isDaemon = true } }
            createContext("/") { exchange -> try { answer(exchange) } finally { exchange.close() } }
            start()
        }
        return root
    }

    private fun answer(exchange: HttpExchange) {
        val file = File(root, exchange.requestURI.path.trimStart('/'))
        if (exchange.requestMethod != "GET" || !file.isFile) return exchange.sendResponseHeaders(404, -1)
        val bytes = file.readBytes()
        val size = bytes.size.toLong()
        val headers = exchange.responseHeaders
        headers.add("Content-Type", if (file.extension == "json") "application/json" else "application/vnd.android.package-archive")
        headers.add("Accept-Ranges", "bytes")
        // Only one range, bytes=N- or bytes=N-M, is read; a suffix range (bytes=-N) or a list of
        // ranges gets the whole file with 200.
        val range = exchange.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it.trim()) }
        if (range == null) {
            exchange.sendResponseHeaders(200, size)
            exchange.responseBody.write(bytes)
            return
        }
        val first = range.groupValues[1].toLong()
        val last = (range.groupValues[2].toLongOrNull() ?: (size - 1)).coerceAtMost(size - 1)
        if (first >= size || first > last) {
            headers.add("Content-Range", "bytes */$size")
            return exchange.sendResponseHeaders(416, -1)
        }
        headers.add("Content-Range", "bytes $first-$last/$size")
        exchange.sendResponseHeaders(206, last - first + 1)
        exchange.responseBody.write(bytes, first.toInt(), (last - first + 1).toInt())
    }
}
