/*
 * RealtimeStandIn -- loopback stand-in for the messenger server's realtime socket
 * wss://messenger.example/v2/ws, which MessageSocket keeps open (not the product's code).
 * It plays the server beside the native stand-in (stubs/native), whose server data is a SQLite file:
 * MESSENGER_SERVER_DB, else the file that the system property messenger.server.db names (the test
 * host sets it to the app's default, messenger-server.sqlite3 in its files directory). A socket is
 * accepted when its bearer token is a live session there (else 401), and every open socket gets a
 * text event whenever the file's messages, conversations, members or their positions change.
 */
package loopback

import java.io.File
import java.sql.Connection
import kotlin.concurrent.thread
import org.sqlite.SQLiteConfig
import org.sqlite.SQLiteErrorCode
import org.sqlite.SQLiteException

object RealtimeStandIn {
    private const val POLL_MS = 100L
    private var server: LoopbackWss? = null

    /** Starts the server once per process; while another process holds the port, the app's socket meets that one. */
    @Synchronized
    fun start() {
        if (server != null) return
        val wss = runCatching { LoopbackWss("messenger.example", "/v2/ws", ::authorize) }
            .onFailure { System.err.println("RealtimeStandIn: not started: $it") }.getOrNull() ?: return
        server = wss
        thread(isDaemon = true, name = "realtime-stand-in") {
            var last: String? = null
            while (true) {
                Thread.sleep(POLL_MS)
                val marker = runCatching { withServer(::changeMarker) }.getOrNull() ?: continue
                if (last != null && marker != last) wss.broadcast("""{"type":"sync"}""")
                last = marker
            }
        }
    }

    private fun authorize(headers: Map<String, String>): Int =
        if (liveDevice(headers["authorization"].orEmpty().removePrefix("Bearer ").trim()) != null) 101 else 401

    /** The device of [token]'s live session in the server file, or null (VoiceRelayStandIn asks too). */
    fun liveDevice(token: String): String? = runCatching {
        withServer { db ->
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

    /** The messages' change counter, the members with their positions and the conversations with their titles. */
    private fun changeMarker(db: Connection): String = db.createStatement().use {
        it.executeQuery(
            "SELECT (SELECT COALESCE(SUM(value), 0) FROM counters) || ':' ||" +
                " (SELECT COUNT(*) || ':' || COALESCE(SUM(delivered_seq + read_seq), 0) FROM conversation_members) || ':' ||" +
                " (SELECT COUNT(*) || ':' || COALESCE(group_concat(title, char(31)), '') FROM conversations)",
        ).use { rows -> rows.next(); rows.getString(1) }
    }

    /**
     * Reads the server file read-only; null while there is none. The native stand-in writes it through
     * its own SQLite in this process, whose locks this copy can't see: while it writes, its journal
     * reads as one left hot, so a read refused for that is tried again every 20 ms, about 100 times.
     */
    private fun <T> withServer(read: (Connection) -> T): T? {
        val path = System.getenv("MESSENGER_SERVER_DB")?.takeIf(String::isNotEmpty) ?: System.getProperty("messenger.server.db") ?: return null
        if (!File(path).isFile) return null
        val open = { SQLiteConfig().apply { setReadOnly(true); busyTimeout = 1000 }.createConnection("jdbc:sqlite:$path") }
        repeat(100) {
            try {
                return open().use(read)
            } catch (refused: SQLiteException) {
                if (refused.resultCode != SQLiteErrorCode.SQLITE_READONLY_ROLLBACK) throw refused
                Thread.sleep(20)
            }
        }
        return open().use(read)
    }
}
