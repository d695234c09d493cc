/*
 * Keeps outgoing text, reply, voice and attachment sends as a JSON array of jobs under one
 * SecureStore key, so unsent messages survive restarts. Voice and attachment bytes are copied into
 * a private directory. The payload is written before its job is appended, and deleted again if the
 * append fails. drain sends a bounded, due batch through NativeBridge and then either removes each
 * job or defers it with exponential backoff, while mergePending shows unsent jobs as "local:"
 * messages. LOCK guards every read-modify-write of the job list, and PAYLOAD_WRITE_LOCK spans
 * payload write plus append so reapOrphans never deletes a file that is about to be referenced.
 */
package com.belmeza.messenger

import android.content.Context
import com.belmeza.messenger.data.SessionCredentials
import com.belmeza.messenger.diagnostics.AppLog
import com.belmeza.messenger.ui.chat.ReplyQuoteSelection
import java.io.File
import java.io.FileOutputStream
import java.util.Base64
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

class DurableSendQueue(context: Context) {
    private val appContext = context.applicationContext
    private val secureStore = SecureStore(appContext)
    /**
     * mkdirs runs once at construction so the persist helpers can create payload files directly;
     * its result is ignored.
     */
    private val payloadDirectory = File(appContext.filesDir, PAYLOAD_DIRECTORY).apply { mkdirs() }

    fun enqueueText(
        conversationId: String,
        text: String,
        replyTarget: String?,
        replyPreview: String?,
        replyQuote: String? = null
    ): String = append(
        textJob(conversationId, text, replyTarget, replyPreview, replyQuote),
        stagingKey = null
    )

    /**
     * Appends the job and writes the draft key in the same putAll with commit = true, rather than
     * in two separate store writes.
     */
    fun enqueueTextAndClearDraft(
        conversationId: String,
        text: String,
        replyTarget: String?,
        replyPreview: String?,
        replyQuote: String? = null,
        draftStorageKey: String? = null,
        ownerDeviceId: String? = null
    ): String = synchronized(LOCK) {
        val job = textJob(conversationId, text, replyTarget, replyPreview, replyQuote)
        // A job with owner_device_id is only drained, counted, retried or merged on the device
        // whose device_id matches it (see ownedBy).
        ownerDeviceId?.let { job.put("owner_device_id", it) }
        val values = loadLocked().toMutableList().apply { add(job) }
        // When an owner is given, the draft key receives an empty-text JSON object; otherwise null
        // is passed for that key.
        val empty = if (ownerDeviceId != null) "{\"text\":\"\"}" else null
        secureStore.putAll(
            mapOf(
                STORE_KEY to JSONArray(values).toString(),
                (draftStorageKey ?: "chat_draft_v1_$conversationId") to empty
            ),
            commit = true
        )
        job.getString("id")
    }

    /**
     * kind becomes "reply" whenever replyTarget is non-null, even if the preview and quote are
     * both null.
     */
    private fun textJob(
        conversationId: String,
        text: String,
        replyTarget: String?,
        replyPreview: String?,
        replyQuote: String?
    ): JSONObject = JSONObject()
        .put("id", UUID.randomUUID().toString())
        .put("conversation_id", conversationId)
        .put("kind", if (replyTarget == null) "text" else "reply")
        .put("text", text)
        .put("reply_target", replyTarget)
        // A rich quote replaces the plain preview.
        .put("reply_preview", if (replyQuote == null) replyPreview else null)
        .put("reply_quote", replyQuote?.also(ReplyQuoteSelection::fromJson)?.let(::JSONObject))
        .put("created_at_ms", System.currentTimeMillis())

    /**
     * Holding PAYLOAD_WRITE_LOCK from the file write through the append stops reapOrphans from
     * seeing the new payload as unreferenced.
     */
    fun enqueueVoice(conversationId: String, wav: ByteArray, durationMs: Long): String = synchronized(PAYLOAD_WRITE_LOCK) {
        val id = UUID.randomUUID().toString()
        val payload = persistBytes(id, wav)
        return try {
            append(
                JSONObject()
                    .put("id", id)
                    .put("conversation_id", conversationId)
                    .put("kind", "voice")
                    .put("payload_path", payload.absolutePath)
                    .put("duration_ms", durationMs)
                    .put("created_at_ms", System.currentTimeMillis()),
                stagingKey = null
            )
        } catch (error: Exception) {
            // Leaves no payload file behind for a job that was never recorded; the original
            // exception still reaches the caller.
            payload.delete()
            throw error
        }
    }

    fun enqueueAttachment(
        conversationId: String,
        source: File,
        fileName: String,
        mime: String,
        sizeBytes: Long,
        thumbnailMime: String?,
        thumbnailBytes: ByteArray?,
        operationId: String = UUID.randomUUID().toString(),
        stagingKey: String? = null
    ): String = synchronized(PAYLOAD_WRITE_LOCK) {
        // fromString rejects a non-UUID operationId with IllegalArgumentException and normalises
        // its text form, so a resumed ID matches the stored one.
        val id = UUID.fromString(operationId).toString()
        // Reusing an operation ID resumes the already persisted job.
        synchronized(LOCK) {
            // check throws IllegalStateException if the reused ID belongs to another conversation
            // or kind, instead of silently resuming the wrong job.
            loadLocked().firstOrNull { it.getString("id") == id }?.let { existing ->
                check(
                    existing.getString("conversation_id") == conversationId &&
                        existing.getString("kind") == "attachment"
                )
                // append does not add a duplicate, but still clears stagingKey; the source file is
                // not copied again. LOCK is re-entered here, which JVM monitors allow.
                return append(existing, stagingKey)
            }
        }
        val payload = persistFile(id, source)
        return try {
            append(
                JSONObject()
                    .put("id", id)
                    .put("conversation_id", conversationId)
                    .put("kind", "attachment")
                    .put("payload_path", payload.absolutePath)
                    .put("file_name", fileName)
                    .put("mime", mime)
                    .put("size_bytes", sizeBytes)
                    .put("thumbnail_mime", thumbnailMime)
                    .put(
                        "thumbnail",
                        thumbnailBytes?.let {
                            // Unpadded Base64 still decodes in transfer, because
                            // java.util.Base64's basic decoder does not require padding.
                            Base64.getEncoder().withoutPadding().encodeToString(it)
                        }
                    )
                    .put("created_at_ms", System.currentTimeMillis()),
                stagingKey
            )
        } catch (error: Exception) {
            payload.delete()
            throw error
        }
    }

    /**
     * Returns the server messages unchanged and in order, followed by this device's unsent jobs
     * for the conversation, oldest first. For example, a job "abc" is hidden once the server list
     * holds "abc" or "local:abc".
     */
    fun mergePending(conversationId: String, messages: JSONArray?): JSONArray {
        synchronized(LOCK) {
            val currentDeviceId = secureStore.get("device_id")
            val delivered = JSONArray()
            val reconciledServerIds = mutableSetOf<String>()
            if (messages != null) {
                for (index in 0 until messages.length()) {
                    val message = messages.optJSONObject(index)
                    val messageId = message?.optString("id").orEmpty()
                    if (messageId.isNotBlank()) reconciledServerIds += messageId
                    // Non-object entries are copied as well; only their IDs are skipped.
                    delivered.put(messages.opt(index))
                }
            }
            loadLocked().asSequence()
                .filter { it.ownedBy(currentDeviceId) }
                .filter { it.optString("conversation_id") == conversationId }
                .filter { job ->
                    val localId = job.optString("id")
                    !reconciledServerIds.contains(localId) &&
                        !reconciledServerIds.contains("local:$localId")
                }
                .sortedBy { it.optLong("created_at_ms") }
                .forEach { delivered.put(toPendingMessage(it)) }
            return delivered
        }
    }

    /**
     * Counts across every conversation and leaves out jobs that reached MAX_SEND_ATTEMPTS, even
     * though those stay stored and appear as failed.
     */
    fun pendingCount(): Int = synchronized(LOCK) {
        val currentDeviceId = secureStore.get("device_id")
        loadLocked().count {
            it.ownedBy(currentDeviceId) &&
                it.optInt("attempt_count", 0) < MAX_SEND_ATTEMPTS
        }
    }

    /**
     * Accepts the raw job ID or its "local:" form from toPendingMessage. Resetting both counters
     * makes the job due on the next drain. Returns false if the job is missing or owned by another
     * device.
     */
    fun retry(id: String): Boolean = synchronized(LOCK) {
        val jobs = loadLocked().toMutableList()
        val index = jobs.indexOfFirst { it.optString("id") == id.removePrefix("local:") }
        if (index < 0) return false
        if (!jobs[index].ownedBy(secureStore.get("device_id"))) return false
        jobs[index]
            .put("attempt_count", 0)
            .put("next_attempt_at_ms", 0L)
            .remove("last_error")
        persistLocked(jobs)
        true
    }

    fun drain(databasePath: String, credentials: SessionCredentials): DurableSendReport {
        // DRAINING lives in the companion, so a drain already running in any instance makes this
        // call return a zero report at once.
        if (!DRAINING.compareAndSet(false, true)) return DurableSendReport(0, 0)
        try {
        val now = System.currentTimeMillis()
        // Sends run on a copy taken outside LOCK, so enqueues are not blocked during network
        // calls; remove and defer reload the list by ID and keep jobs added meanwhile.
        val snapshot = synchronized(LOCK) { loadLocked().toList() }
        var sent = 0
        var failed = 0
        // Drain a bounded batch, oldest first.
        for (job in snapshot
            .filter { it.ownedBy(credentials.deviceId) }
            .filter { it.optInt("attempt_count", 0) < MAX_SEND_ATTEMPTS }
            .filter { it.optLong("next_attempt_at_ms", 0L) <= now }
            .sortedBy { it.optLong("created_at_ms") }
            .take(MAX_DRAIN_BATCH)
        ) {
            val id = job.getString("id")
            try {
                // transfer returns a JSON string; a missing or false "ok" is turned into an
                // exception, so rejection and transport failure both reach defer.
                val result = JSONObject(transfer(databasePath, credentials, job))
                if (!result.optBoolean("ok")) {
                    error(result.optString("error", "send rejected"))
                }
                // Deleting the payload here is what releases a voice or attachment file after a
                // successful send.
                remove(id, deletePayload = true)
                sent += 1
            } catch (error: Exception) {
                failed += 1
                defer(id, error)
                AppLog.warn("send.queue", "Durable send deferred", error)
            }
        }
        return DurableSendReport(sent, failed)
        } finally {
            // Runs even if loading the queue throws, so one failure cannot stop every later drain.
            DRAINING.set(false)
        }
    }

    // Waits for an enqueue that has written its payload but not yet appended its job.
    fun reapOrphans() = synchronized(PAYLOAD_WRITE_LOCK) { synchronized(LOCK) {
        // Takes both locks in the same order as the enqueue methods (payload lock, then LOCK), so
        // they cannot deadlock each other.
        val referenced = loadLocked()
            .map { it.optString("payload_path") }
            .filter(String::isNotBlank)
            .toSet()
        // Files are matched by the absolute path stored in payload_path; a null listing deletes
        // nothing.
        payloadDirectory.listFiles()
            ?.filter { it.isFile && it.absolutePath !in referenced }
            ?.forEach(File::delete)
    } }

    private fun transfer(
        databasePath: String,
        credentials: SessionCredentials,
        job: JSONObject
    ): String {
        val conversationId = job.getString("conversation_id")
        // An unknown kind throws, and drain treats that like any other failure, so the job is
        // deferred until it reaches MAX_SEND_ATTEMPTS.
        return when (job.getString("kind")) {
            "text" -> NativeBridge.sendText(
                databasePath,
                credentials.accessToken,
                credentials.deviceId,
                credentials.pickleKey,
                conversationId,
                job.getString("id"),
                job.getString("text")
            )
            "reply" -> {
                // has("reply_quote") is reliable because textJob never stores an explicit null for
                // it.
                if (job.has("reply_quote")) {
                    NativeBridge.sendQuotedReply(
                        databasePath,
                        credentials.accessToken,
                        credentials.deviceId,
                        credentials.pickleKey,
                        conversationId,
                        job.getString("id"),
                        job.getString("reply_target"),
                        job.getString("text"),
                        job.getJSONObject("reply_quote").toString()
                    )
                } else {
                    NativeBridge.sendReply(
                        databasePath,
                        credentials.accessToken,
                        credentials.deviceId,
                        credentials.pickleKey,
                        conversationId,
                        job.getString("id"),
                        job.getString("reply_target"),
                        job.getString("text")
                    )
                }
            }
            "voice" -> NativeBridge.sendVoice(
                databasePath,
                credentials.accessToken,
                credentials.deviceId,
                credentials.pickleKey,
                conversationId,
                job.getString("id"),
                File(job.getString("payload_path")).readBytes(),
                job.getLong("duration_ms")
            )
            "attachment" -> NativeBridge.sendAttachmentFile(
                databasePath,
                credentials.accessToken,
                credentials.deviceId,
                credentials.pickleKey,
                conversationId,
                job.getString("id"),
                job.getString("file_name"),
                job.getString("mime"),
                job.getString("payload_path"),
                job.optString("thumbnail_mime"),
                job.optString("thumbnail").ifBlank { null }
                    ?.let { Base64.getDecoder().decode(it) }
                    ?: ByteArray(0)
            )
            else -> error("Unsupported durable send kind")
        }
    }

    /**
     * Idempotent per ID: a job already present is not added twice, and the staging key is cleared
     * in the same commit.
     */
    private fun append(job: JSONObject, stagingKey: String? = null): String = synchronized(LOCK) {
        val jobs = loadLocked().toMutableList()
        if (jobs.none { it.getString("id") == job.getString("id") }) jobs.add(job)
        secureStore.putAll(
            buildMap {
                put(STORE_KEY, JSONArray(jobs).toString())
                stagingKey?.let { put(it, null) }
            },
            commit = true
        )
        job.getString("id")
    }

    /**
     * The job is looked up before removal because its payload path is needed afterwards.
     */
    private fun remove(id: String, deletePayload: Boolean) = synchronized(LOCK) {
        val jobs = loadLocked().toMutableList()
        val removed = jobs.firstOrNull { it.optString("id") == id }
        val removedAnything = jobs.removeAll { it.optString("id") == id }
        if (removedAnything) persistLocked(jobs)
        // The file goes only after the shorter list is committed, so a crash in between leaves an
        // orphan file for reapOrphans rather than a job without a payload.
        if (deletePayload) removed?.optString("payload_path")?.takeIf(String::isNotBlank)
            ?.let { File(it).delete() }
    }

    private fun defer(id: String, error: Exception) = synchronized(LOCK) {
        val jobs = loadLocked().toMutableList()
        val job = jobs.firstOrNull { it.optString("id") == id } ?: return@synchronized
        val attempts = job.optInt("attempt_count", 0)
        // Delay doubles per attempt and is capped: 0 attempts gives 1 s, 3 gives 8 s, and 6 or
        // more gives 64 s, cut to 60 s.
        val backoff = (1_000L shl attempts.coerceIn(0, 6)).coerceAtMost(60_000L)
        job.put("attempt_count", attempts + 1)
            .put("next_attempt_at_ms", System.currentTimeMillis() + backoff)
            .put("last_error", error.javaClass.simpleName.take(80))
        persistLocked(jobs)
    }

    /**
     * The caller must hold LOCK. A missing key yields an empty list, and a non-object element
     * makes getJSONObject throw.
     */
    private fun loadLocked(): MutableList<JSONObject> {
        // Parse errors propagate so a damaged queue is never treated as empty.
        val raw = secureStore.getStrict(STORE_KEY) ?: return mutableListOf()
        val root = JSONArray(raw)
        return MutableList(root.length()) { index -> root.getJSONObject(index) }
    }

    /**
     * Jobs without the field belong to every device. With it, a blank owner or a null current ID
     * never matches, so for example "A" matches only while device_id is "A".
     */
    private fun JSONObject.ownedBy(currentDeviceId: String?): Boolean {
        if (!has("owner_device_id")) return true
        val owner = optString("owner_device_id").takeIf(String::isNotBlank)
        return owner == currentDeviceId && currentDeviceId != null
    }

    private fun persistLocked(jobs: List<JSONObject>) {
        secureStore.put(STORE_KEY, JSONArray(jobs).toString(), commit = true)
    }

    /**
     * Named by job ID, so writing again for the same ID overwrites the file; fd.sync forces the
     * bytes to disk before the job that points at them is committed.
     */
    private fun persistBytes(id: String, bytes: ByteArray): File {
        val target = File(payloadDirectory, "$id.payload")
        FileOutputStream(target).use { output ->
            output.write(bytes)
            output.fd.sync()
        }
        return target
    }

    private fun persistFile(id: String, source: File): File {
        val target = File(payloadDirectory, "$id.payload")
        source.inputStream().use { input ->
            FileOutputStream(target).use { output ->
                input.copyTo(output, 262144)
                output.fd.sync()
            }
        }
        return target
    }

    /**
     * The "local:" prefix is what mergePending reconciliation and retry expect. Absent fields come
     * out as empty strings or zero, so a voice job has an empty body, and the MIME falls back to
     * application/octet-stream.
     */
    private fun toPendingMessage(job: JSONObject): JSONObject {
        val kind = job.getString("kind")
        return JSONObject()
            .put("id", "local:${job.getString("id")}")
            .put("body", job.optString("text"))
            .put("content_kind", kind)
            .put("own", true)
            .put("pending", true)
            .put("failed", job.optInt("attempt_count", 0) >= MAX_SEND_ATTEMPTS)
            .put("last_error", job.optString("last_error"))
            .put("created_at_ms", job.getLong("created_at_ms"))
            .put("reply_target_id", job.optString("reply_target"))
            .put("reply_preview", job.optString("reply_preview"))
            .put("reply_quote", job.optJSONObject("reply_quote"))
            .put("voice_duration_ms", job.optLong("duration_ms"))
            .put("attachment_name", job.optString("file_name"))
            .put("attachment_mime", job.optString("mime", "application/octet-stream"))
            .put("attachment_size", job.optLong("size_bytes"))
            .put("attachment_thumbnail_mime", job.optString("thumbnail_mime"))
            .put("attachment_thumbnail", job.optString("thumbnail"))
    }

    private fun JSONArray.asSequence(): Sequence<JSONObject> = sequence {
        for (index in 0 until length()) {
            optJSONObject(index)?.let { yield(it) }
        }
    }

    companion object {
        private const val STORE_KEY = "durable_send_queue_v1"
        private const val PAYLOAD_DIRECTORY = "pending-sends"
        /**
         * At most this many jobs are sent per drain call, oldest due jobs first.
         */
        private const val MAX_DRAIN_BATCH = 8
        /**
         * Process-wide flag shared by all instances; it is reset in drain's finally block.
         */
        private val DRAINING = AtomicBoolean(false)
        private val LOCK = Any()
        private val PAYLOAD_WRITE_LOCK = Any()
        /**
         * Jobs at this attempt count stay stored and are shown as failed, and only retry makes
         * them eligible again.
         */
        private const val MAX_SEND_ATTEMPTS = 10
    }
}
