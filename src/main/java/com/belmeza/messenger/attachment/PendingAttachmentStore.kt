/*
 * Stores at most one staged upload per device as a JSON record in SecureStore and rebuilds it on
 * load. Every record holds only the file's name, and loading accepts it only if it resolves
 * directly inside the staging directory with a size from 1 to AttachmentStager.MAX_BYTES. Both
 * save and cancel call load first, so a malformed record makes them throw. reapOrphans removes
 * day-old upload files that no record names.
 */
package com.belmeza.messenger.attachment

import android.content.Context
import com.belmeza.messenger.SecureStore
import java.io.File
import java.util.UUID
import org.json.JSONObject

class PendingAttachmentStore(context: Context) {
    val directory = File(context.filesDir, "attachment-staging-v1")
    private val secure = SecureStore(context)

    /**
     * UUID.fromString throws on a device id that is not a UUID and yields the lowercase canonical
     * form, so differently cased ids share one key.
     */
    fun key(deviceId: String) = "pending_attachment_v1_${UUID.fromString(deviceId)}"

    fun save(deviceId: String, attachment: StagedAttachment) {
        // A second save for the same device fails until the first is cancelled.
        check(load(deviceId) == null) { "Another document is awaiting recovery" }
        // Canonical paths resolve ".." and symlinks, so the file must sit directly in the staging
        // directory, not in a subfolder.
        check(attachment.file.canonicalFile.parentFile == directory.canonicalFile)
        val record = JSONObject()
            .put("id", attachment.correlationId)
            .put("conversation", attachment.conversationId)
            .put("name", attachment.displayName)
            .put("mime", attachment.mimeType)
            .put("file", attachment.file.name)
            .put("size", attachment.sizeBytes)
        secure.put(key(deviceId), record.toString(), true)
    }

    fun load(deviceId: String): StagedAttachment? {
        val json = JSONObject(secure.getStrict(key(deviceId)) ?: return null)
        // Parsing and reprinting rejects a stored id that is not a UUID.
        val id = UUID.fromString(json.getString("id")).toString()
        val file = File(directory, json.getString("file"))
        check(file.canonicalFile.parentFile == directory.canonicalFile) { "Invalid staging path" }
        val size = json.getLong("size")
        check(size in 1..AttachmentStager.MAX_BYTES) { "Invalid staging size" }
        return StagedAttachment(
            id,
            json.getString("conversation"),
            json.getString("name"),
            json.getString("mime"),
            file,
            size)
    }

    fun cancel(deviceId: String, expectedId: String) {
        val attachment = load(deviceId) ?: return
        // A mismatched id throws and leaves both the record and the file in place.
        check(attachment.correlationId == expectedId)
        secure.putAll(mapOf(key(deviceId) to null), true)
        attachment.file.delete()
    }

    fun reapOrphans() {
        val referenced = secure.keysWithPrefix("pending_attachment_v1_")
            .map { JSONObject(checkNotNull(secure.getStrict(it))).getString("file") }
            .toSet()
        // The cutoff is 86,400,000 ms (one day), so files newer than that are kept even if no
        // record names them.
        val cutoff = System.currentTimeMillis() - 24L * 60 * 60 * 1000
        directory.listFiles()
            ?.filter { it.isFile && it.name.startsWith("attachment-upload-") }
            ?.filter { it.name !in referenced && it.lastModified() < cutoff }
            ?.forEach { it.delete() }
    }
}
