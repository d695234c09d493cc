/*
 * Keeps a cache retention policy and per-file ownership records in one JSON file under the app
 * files directory, named from a hash of the scope and written through AtomicFile. Each public
 * method holds one lock shared by every instance. Each method reads the whole document, changes it
 * and writes it back. Downloads are recorded and touched against files in a ManagedMediaCache over
 * the cache directory. Pruning passes the scan, ownership and policy to that cache, then drops
 * records for files that no longer remain.
 */
package com.belmeza.messenger.ui.settings.cache

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import org.json.JSONObject

internal class CacheRetentionStore(context: Context, scope: String) {
    private val file: AtomicFile
    /**
     * Ownership keys are plain file names resolved inside this cache's directory.
     */
    private val cache = ManagedMediaCache(context.cacheDir)

    init {
        // A blank scope fails with IllegalArgumentException before any file is chosen.
        require(scope.isNotBlank())
        // The scope is hashed so that any scope maps to a safe, stable file name.
        val digest = MessageDigest.getInstance("SHA-256").digest(scope.toByteArray()).joinToString("") { "%02x".format(it) }
        file = AtomicFile(File(context.filesDir, "cache-retention-$digest.json"))
    }

    /**
     * Returns a default snapshot when no file has been written yet.
     */
    fun read(): CacheRetentionSnapshot = synchronized(LOCK) { readLocked() }

    fun savePolicy(policy: CacheRetentionPolicy) = synchronized(LOCK) {
        require(policy.maximumBytes > 0L)
        // Category and peer day counts must lie in 0..3650; a null peer value means no per-peer
        // day limit is stored.
        require(policy.categoryDays.values.all { it in 0..3650 })
        require(policy.peers.values.all { it.days == null || it.days in 0..3650 })
        writeLocked(readLocked().copy(policy = policy))
    }

    fun reconcile(chats: Set<String>) = synchronized(LOCK) {
        val snapshot = readLocked()
        val next = snapshot.policy.reconcile(chats)
        // Skips the write when the policy is already reconciled.
        if (next != snapshot.policy) writeLocked(snapshot.copy(policy = next))
    }

    @Throws(IOException::class)
    fun recordDownloaded(chat: CacheChat, downloaded: File, now: Long = System.currentTimeMillis()) = synchronized(LOCK) {
        // Records the size, modification time and identity the cache observes now, so later
        // touches can detect a replaced file.
        val observed = cache.snapshotEntry(downloaded) ?: throw IOException("Completed preview is unavailable")
        val snapshot = readLocked()
        // Drop ownership records whose files no longer exist before checking capacity.
        val retained = snapshot.ownership.filterKeys { File(cache.directory, it).isFile }
        // Stale records are dropped before counting. Overwriting a name already recorded is
        // allowed at capacity. A new name is rejected once 20,000 live records exist.
        if (retained.size >= MAX_ENTRIES && downloaded.name !in retained) throw IOException("Cache metadata capacity reached")
        writeLocked(snapshot.copy(ownership = retained + (
            downloaded.name to OwnedCacheEntry(chat.id, chat.kind, observed.bytes, observed.modified, observed.identity, now)
        )))
    }

    fun touch(downloaded: File, now: Long = System.currentTimeMillis()) {
        synchronized(LOCK) {
            val snapshot = readLocked()
            // Files that have no record or have vanished are ignored silently.
            val owned = snapshot.ownership[downloaded.name] ?: return
            val observed = cache.snapshotEntry(downloaded) ?: return
            // lastUsed only moves forward, and only while the file still matches what was
            // recorded, so a clock stepping back changes nothing.
            if (!owned.matches(observed) || now <= owned.lastUsed) return
            writeLocked(snapshot.copy(ownership = snapshot.ownership + (downloaded.name to owned.copy(lastUsed = now))))
        }
    }

    fun prune(
        now: Long = System.currentTimeMillis(),
        cancelled: () -> Boolean = { Thread.currentThread().isInterrupted },
    ): CacheClearResult = synchronized(LOCK) {
        val snapshot = readLocked()
        val result = cache.prune(cache.scan(cancelled), snapshot.ownership, snapshot.policy, now, cancelled)
        val retained = result.after.entries.map { it.file.name }.toSet()
        // Keeps records only for files still present after pruning.
        val next = snapshot.ownership.filterKeys { it in retained }
        if (next != snapshot.ownership) writeLocked(snapshot.copy(ownership = next))
        result
    }

    private fun readLocked(): CacheRetentionSnapshot {
        if (!file.baseFile.exists()) return CacheRetentionSnapshot()
        // Checks the size before reading so an oversized file is never loaded into memory.
        if (file.baseFile.length() > MAX_BYTES) throw IOException("Cache metadata exceeds size limit")
        val root = JSONObject(file.openRead().use { it.readBytes().toString(Charsets.UTF_8) })
        // require failures surface as IllegalArgumentException, and malformed JSON as
        // JSONException, not IOException.
        require(root.getInt("version") == 1)
        val days = root.getJSONObject("days")
        val peers = root.getJSONObject("peers")
        val entries = root.getJSONObject("entries")
        require(entries.length() <= MAX_ENTRIES && peers.length() <= MAX_ENTRIES)
        val maximumBytes = root.getLong("maximumBytes")
        require(maximumBytes > 0L)
        val policy = CacheRetentionPolicy(
            maximumBytes,
            CacheChatKind.entries.associateWith { kind -> days.optInt(kind.name, 30).also { require(it in 0..3650) } },
            peers.keys().asSequence().associateWith { key ->
                val value = peers.getJSONObject(key)
                // A stored -1 (or missing value) means null days; keep defaults to false.
                PeerCacheRetention(value.optInt("days", -1).takeIf { it >= 0 }, value.optBoolean("keep"))
            },
        )
        val ownership = entries.keys().asSequence().associateWith { key ->
            // Only plain ".media" file names inside the cache directory are accepted.
            require(File(key).name == key && key.endsWith(".media") && !key.startsWith("."))
            val entry = entries.getJSONObject(key)
            OwnedCacheEntry(
                entry.getString("chat"),
                CacheChatKind.valueOf(entry.getString("kind")),
                entry.getLong("bytes"),
                entry.getLong("modified"),
                entry.optString("identity").takeIf(String::isNotEmpty),
                entry.getLong("used"),
            )
        }
        return CacheRetentionSnapshot(policy, ownership)
    }

    private fun writeLocked(snapshot: CacheRetentionSnapshot) {
        val root = JSONObject().put("version", 1).put("maximumBytes", snapshot.policy.maximumBytes)
        root.put("days", JSONObject().also { days -> snapshot.policy.categoryDays.forEach { days.put(it.key.name, it.value) } })
        root.put("peers", JSONObject().also { peers -> snapshot.policy.peers.forEach { (id, value) ->
            peers.put(id, JSONObject().put("days", value.days ?: -1).put("keep", value.keepOffline))
        } })
        root.put("entries", JSONObject().also { entries -> snapshot.ownership.forEach { (name, value) ->
            entries.put(name, JSONObject().put("chat", value.chatId).put("kind", value.kind.name)
                .put("bytes", value.bytes).put("modified", value.modified).put("identity", value.identity ?: "").put("used", value.lastUsed))
        } })
        val bytes = root.toString().toByteArray(Charsets.UTF_8)
        // Checked before startWrite so an oversized document never replaces the existing file.
        if (bytes.size > MAX_BYTES) throw IOException("Cache metadata exceeds size limit")
        val output = file.startWrite()
        try {
            output.write(bytes)
            file.finishWrite(output)
        } catch (error: Exception) {
            // Abandons the partial write, leaving the previous file in place, then rethrows.
            file.failWrite(output)
            throw error
        }
    }

    companion object {
        /**
         * 8 MiB limit applied on both read and write.
         */
        private const val MAX_BYTES = 8 * 1024 * 1024
        /**
         * Caps both ownership records and peer entries.
         */
        private const val MAX_ENTRIES = 20_000
        /**
         * Shared across all instances, so stores for different scopes also serialize.
         */
        private val LOCK = Any()
    }
}
