/*
 * Moves attachments both ways for the chat screen. A picked document is staged to a file and
 * recorded, then queued with an optional JPEG thumbnail, and the durable queue is drained until
 * the job leaves it or records an error. An incoming attachment is drawn into its bubble and
 * downloaded into the managed media cache when tapped, or at once when the auto-download policy
 * allows it. Each download lands in a ".part" file that is renamed only after the native result
 * and, for previewable types, the signature check pass; the file is then recorded for cache
 * retention and offered to gallery auto-export. UI work runs on the activity's lifecycle scope,
 * while file and native calls run on Dispatchers.IO.
 */
package com.belmeza.messenger

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.net.Uri
import android.text.format.Formatter
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.belmeza.messenger.attachment.AttachmentStageException
import com.belmeza.messenger.attachment.AttachmentStager
import com.belmeza.messenger.attachment.PendingAttachmentStore
import com.belmeza.messenger.attachment.StagedAttachment
import com.belmeza.messenger.attachment.boundedSampleSize
import com.belmeza.messenger.data.AppPreferences
import com.belmeza.messenger.diagnostics.AppLog
import com.belmeza.messenger.ui.chat.middleTruncatePreservingExtension
import com.belmeza.messenger.ui.media.MediaGalleryDialog
import com.belmeza.messenger.ui.media.MediaGalleryItem
import com.belmeza.messenger.ui.settings.AndroidGalleryBackend
import com.belmeza.messenger.ui.settings.AutoDownloadPolicy
import com.belmeza.messenger.ui.settings.AutoDownloadProfiles
import com.belmeza.messenger.ui.settings.GalleryAutoExporter
import com.belmeza.messenger.ui.settings.GalleryAutoSaveStore
import com.belmeza.messenger.ui.settings.GalleryExportResult
import com.belmeza.messenger.ui.settings.GalleryExportTransaction
import com.belmeza.messenger.ui.settings.GalleryExportChat
import com.belmeza.messenger.ui.settings.cache.CacheChat
import com.belmeza.messenger.ui.settings.cache.CacheRetentionStore
import com.belmeza.messenger.ui.settings.cache.ManagedMediaCache
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Sending an attachment: the picked content Uri is staged into the pending store's directory and
 * recorded there, then handed to the durable send queue (which drops the record as it takes the
 * job) and sent. A record left by a crash is offered back on the next start.
 */
internal class ChatAttachments(private val activity: MainActivity) {
    /**
     * Created on first use; stage, send and offerRecovery share this one instance, so save, key,
     * load and cancel all go to the same store.
     */
    private val store by lazy { PendingAttachmentStore(activity) }

    /** Stages the picked document for the chat it was picked in, then sends it. */
    fun stage(uri: Uri, conversationId: String) {
        // Without a device id nothing is staged and no toast appears.
        val deviceId = activity.deviceId ?: return
        Toast.makeText(activity, R.string.uploading_attachment, Toast.LENGTH_SHORT).show()
        activity.lifecycleScope.launch {
            val staged = withContext(Dispatchers.IO) {
                runCatching {
                    // If saving the record fails, the staged file is deleted and the error is
                    // rethrown into the outer runCatching, so a staged file is not left without
                    // its record.
                    AttachmentStager(activity.contentResolver, store.directory).stage(uri, conversationId)
                        .also { staged -> runCatching { store.save(deviceId, staged) }.onFailure { staged.file.delete(); throw it } }
                }
            }
            // Success goes straight to send on the same device id; failure is logged and shown
            // with the message that stageError picks.
            staged.onSuccess { send(deviceId, it) }.onFailure {
                AppLog.warn("attachment.stage", "Attachment staging failed", it)
                Toast.makeText(activity, stageError(it), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Maps the stager's exception types to messages; any other failure, including one thrown by
     * store.save, shows the generic storage error.
     */
    private fun stageError(error: Throwable) = when (error) {
        is AttachmentStageException.TooLarge -> R.string.attachment_too_large
        is AttachmentStageException.Empty -> R.string.attachment_empty
        is AttachmentStageException.AccessDenied -> R.string.attachment_access_denied
        is AttachmentStageException.Unreadable -> R.string.attachment_read_error
        else -> R.string.attachment_storage_error
    }

    /** Queues the staged file (its record goes in the same write), then drains the queue. */
    private fun send(deviceId: String, staged: StagedAttachment) {
        activity.lifecycleScope.launch {
            val sent = withContext(Dispatchers.IO) {
                runCatching {
                    val queue = DurableSendQueue(activity)
                    // Only image/ MIME types get a thumbnail, and when thumbnail returns null the
                    // thumbnail MIME passed with it is null too.
                    val thumbnail = if (staged.mimeType.startsWith("image/")) thumbnail(staged.file) else null
                    val id = queue.enqueueAttachment(
                        staged.conversationId, staged.file, staged.displayName, staged.mimeType, staged.sizeBytes,
                        thumbnail?.let { "image/jpeg" }, thumbnail, staged.correlationId, store.key(deviceId),
                    )
                    // The staged file is deleted once enqueueAttachment returns; from here the job
                    // is found only through the queue, as "local:" plus the returned id.
                    staged.file.delete()
                    // Looks up this job among the conversation's pending entries on every call;
                    // null means it has left the queue.
                    fun job() = queue.mergePending(staged.conversationId, null).let { pending ->
                        (0 until pending.length()).map(pending::getJSONObject).firstOrNull { it.optString("id") == "local:$id" }
                    }
                    // The chat sync drains the queue too: while its drain holds the job, this one waits for the outcome.
                    activity.withFreshSession {
                        while (job()?.optString("last_error")?.isEmpty() == true) {
                            // When a drain reports DurableSendReport(0, 0), the loop waits 50 ms
                            // before checking again instead of spinning.
                            if (queue.drain(activity.databasePath, it) == DurableSendReport(0, 0)) Thread.sleep(50)
                        }
                    }
                    // Counts as sent only when the job is gone from the pending list; any
                    // exception on the way yields false through getOrDefault.
                    job() == null
                }.getOrDefault(false)
            }
            Toast.makeText(activity, if (sent) R.string.attachment_sent else R.string.attachment_send_error, Toast.LENGTH_SHORT).show()
            // A sync is requested whether or not the send succeeded, so the chat shows the queue's
            // current state.
            activity.requestSync()
        }
    }

    /** Offers the attachment a crash left staged: send it, or drop it. */
    fun offerRecovery() {
        val deviceId = activity.deviceId ?: return
        // A record that fails to load is treated as no record.
        val pending = runCatching { store.load(deviceId) }.getOrNull()
        // Orphans are reaped on every call, found record or not; a failure here is ignored.
        runCatching { store.reapOrphans() }
        if (pending == null || !pending.file.isFile) return
        // Send reuses the normal send path. Delete cancels the record by its correlation id and
        // ignores errors.
        AlertDialog.Builder(activity)
            .setTitle(R.string.attachment_recover_title)
            .setMessage(activity.getString(R.string.attachment_recover_body, pending.displayName))
            .setPositiveButton(R.string.send) { _, _ -> send(deviceId, pending) }
            .setNegativeButton(R.string.delete) { _, _ -> runCatching { store.cancel(deviceId, pending.correlationId) } }
            .show()
    }

    /**
     * The attachment block of a bubble: its thumbnail, its name middle-truncated, its size and
     * type. A tap downloads it and opens it (photos and videos in the media gallery); the auto-download
     * policy may fetch it at once.
     */
    fun bind(bubble: LinearLayout, message: JSONObject, conversationId: String) {
        val name = message.optString("attachment_name")
        // A missing MIME falls back to application/octet-stream, and a missing size reads as 0.
        val mime = message.optString("attachment_mime", "application/octet-stream")
        val size = message.optLong("attachment_size")
        val palette = activity.chatPalette
        val block = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // Any null on the way (no thumbnail data, or bytes BitmapFactory cannot decode) leaves the
        // block without an image.
        decodeAttachmentThumbnail(message.optString("attachment_thumbnail"), message.optString("attachment_thumbnail_mime"))
            ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            ?.let { bitmap ->
                block.addView(ImageView(activity).apply {
                    setImageBitmap(bitmap)
                    adjustViewBounds = true
                    maxHeight = activity.dp(220)
                    contentDescription = activity.getString(R.string.attachment_thumbnail)
                })
            }
        block.addView(TextView(activity).apply {
            // A blank name is shown as "file", and the name is cut to NAME_CHARACTERS (32) with
            // its extension kept.
            text = middleTruncatePreservingExtension(name.ifBlank { "file" }, NAME_CHARACTERS)
            textSize = 15f
            setTextColor(palette.text)
        })
        block.addView(TextView(activity).apply {
            text = "${Formatter.formatShortFileSize(activity, size)} · $mime"
            textSize = 12f
            setTextColor(palette.secondaryText)
        })
        val audio = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        block.addView(audio)
        // The block is as wide as its content, as the text body is.
        bubble.addView(block, (bubble.childCount - 2).coerceAtLeast(0), LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        val eventId = message.optString("id")
        // Messages still in the local queue and deleted messages get no tap handler and no
        // auto-download.
        if (eventId.startsWith("local:") || message.optBoolean("deleted")) return
        block.setOnClickListener { open(eventId, name, mime, conversationId, audio) }
        // Only others' attachments not downloaded yet are weighed for automatic download.
        if (message.optBoolean("own") || target(eventId, name).isFile) return
        // A chat that cannot be found gives an empty kind to the policy.
        val chat = activity.chats.conversation(conversationId)
        val network = AutoDownloadPolicy.network(activity)
        // The decision combines the download profile for the current network, the app preferences,
        // the chat kind, the MIME type and the size.
        if (AutoDownloadPolicy.allows(AutoDownloadProfiles(activity).read(network), AppPreferences(activity).data(), network,
                AutoDownloadPolicy.chat(chat?.optString("kind").orEmpty()), mime, size)
        ) {
            // Failures of this background download are swallowed; a later tap calls download
            // again.
            activity.lifecycleScope.launch { withContext(Dispatchers.IO) { runCatching { download(eventId, name, mime, conversationId) } } }
        }
    }

    /**
     * The cache name is the event id's letters and digits plus up to 8 characters of the name's
     * extension, also filtered. For example, "$ab:c.d" with "photo.JPEG" gives "abcd.JPEG", while
     * a name without a dot gives plain "abcd".
     */
    private fun target(eventId: String, name: String): File =
        File(ManagedMediaCache(activity.cacheDir).directory, eventId.filter(Char::isLetterOrDigit) + name.substringAfterLast('.', "").take(8).filter(Char::isLetterOrDigit).let { if (it.isEmpty()) "" else ".$it" })

    /**
     * Downloads an attachment into the preview cache once (the bytes checked against the type's
     * signature), records it for the cache's retention and exports it when gallery auto-save says so.
     */
    fun download(eventId: String, name: String, mime: String, conversationId: String): File {
        val target = target(eventId, name)
        // A non-empty cached file is reused without fetching; an empty one is fetched again.
        if (target.isFile && target.length() > 0) return target
        target.parentFile?.mkdirs()
        // Bytes are written to a sibling ".part" file, so the target name appears only for a
        // complete, checked download.
        val part = File(target.path + ".part")
        val fetch = DownloadAttachmentToFileReference(NativeBridge)
        val result = activity.withFreshSession {
            JSONObject(fetch(activity.databasePath, it.accessToken, it.deviceId, it.pickleKey, conversationId, eventId, part.path))
        }
        try {
            // check throws IllegalStateException carrying the core's error text. The finally block
            // then removes the partial file, and after a successful rename it has nothing left to
            // delete.
            check(result.optBoolean("ok")) { result.optString("error") }
            // Only previewable image, video or audio types have their bytes matched against the
            // expected signature.
            if (isPreviewableAttachmentMime(mime) || isPreviewableAudioMime(mime)) check(hasExpectedAttachmentPreviewSignature(part, mime)) { "unexpected content" }
            // A failed rename throws too, so the caller never gets a target that was not written.
            check(part.renameTo(target))
        } finally {
            part.delete()
        }
        // Without a device id, the file is returned without retention or gallery bookkeeping.
        val deviceId = activity.deviceId ?: return target
        val chat = activity.chats.conversation(conversationId)
        val title = chat?.optString("title").orEmpty()
        val kind = chat?.optString("kind").orEmpty()
        // Failures in retention recording and gallery export are ignored, so the download itself
        // still succeeds.
        runCatching {
            CacheRetentionStore(activity, deviceId).recordDownloaded(
                CacheChat(conversationId, title, cacheChatKind(kind)),
                target,
            )
        }
        runCatching { GalleryAutoExporter(activity, deviceId).export(GalleryExportChat(conversationId, title, AutoDownloadPolicy.chat(kind)), eventId, target, mime) }
        return target
    }

    /** Opens a downloaded attachment: audio plays in place, other files open with the system. */
    private fun open(eventId: String, name: String, mime: String, conversationId: String, audio: LinearLayout) {
        activity.lifecycleScope.launch {
            // Any download failure is logged, shown as a toast, and ends the coroutine before
            // anything opens.
            val file = withContext(Dispatchers.IO) { runCatching { download(eventId, name, mime, conversationId) } }.getOrElse {
                AppLog.warn("attachment.download", "Attachment download failed", it)
                Toast.makeText(activity, R.string.attachment_download_error, Toast.LENGTH_LONG).show()
                return@launch
            }
            when {
                // Audio is tested first, so a MIME type matching both checks plays in place.
                isPreviewableAudioMime(mime) -> play(file, audio)
                isPreviewableAttachmentMime(mime) -> gallery(eventId, conversationId)
                else -> openWithSystem(file, mime)
            }
        }
    }

    /** Opens the chat's photos and videos in the media gallery at [eventId]; each page downloads its file. */
    private fun gallery(eventId: String, conversationId: String) {
        val messages = activity.chats.conversation(conversationId)?.optJSONArray("messages") ?: return
        // The gallery lists the chat's non-deleted previewable attachments in message order; each
        // page's media comes from download, which reuses cached files.
        val items = (0 until messages.length()).map(messages::getJSONObject)
            .filter { it.optString("content_kind") == "attachment" && !it.optBoolean("deleted") && isPreviewableAttachmentMime(it.optString("attachment_mime")) }
            .map {
                val mime = it.optString("attachment_mime")
                MediaGalleryItem(
                    it.optString("id"), it.optString("attachment_name").ifBlank { "file" }, mime,
                    "${Formatter.formatShortFileSize(activity, it.optLong("attachment_size"))} · $mime",
                    decodeAttachmentThumbnail(it.optString("attachment_thumbnail"), it.optString("attachment_thumbnail_mime")),
                )
            }
        if (items.isEmpty()) return
        MediaGalleryDialog(
            activity, items, items.indexOfFirst { it.eventId == eventId },
            loadMedia = { download(it.eventId, it.fileName, it.mimeType, conversationId) },
            onSave = { save(it, conversationId) },
            onError = { _, error -> AppLog.warn("attachment.gallery", "Gallery media failed", error) },
            animationsEnabled = { activity.animationsEnabled },
        ).show()
    }

    /** Saves a gallery item into the shared gallery (under the same entry gallery auto-save would use). */
    private fun save(item: MediaGalleryItem, conversationId: String) {
        val deviceId = activity.deviceId ?: return
        activity.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    val file = download(item.eventId, item.fileName, item.mimeType, conversationId)
                    GalleryExportTransaction.execute(
                        GalleryAutoSaveStore(activity, deviceId).key(item.eventId), item.mimeType, file,
                        AndroidGalleryBackend(activity), recorded = { false }, record = { true },
                    )
                }.getOrDefault(GalleryExportResult.FAILED)
            }
            // ALREADY_SAVED counts as success as well, and any exception has already become
            // FAILED.
            val saved = result == GalleryExportResult.SAVED || result == GalleryExportResult.ALREADY_SAVED
            Toast.makeText(activity, if (saved) R.string.attachment_saved else R.string.attachment_write_error, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The FileProvider authority is the package name plus ".attachments", and read permission is
     * granted to the viewer. Any exception, including no app handling the intent, is logged and
     * shown as a toast.
     */
    private fun openWithSystem(file: File, mime: String) {
        try {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW).setDataAndType(FileProvider.getUriForFile(activity, "${activity.packageName}.attachments", file), mime)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            )
        } catch (error: Exception) {
            AppLog.warn("attachment.open", "No app opens the attachment", error)
            Toast.makeText(activity, R.string.attachment_download_error, Toast.LENGTH_LONG).show()
        }
    }

    /** Plays an audio attachment in its bubble with a seek bar that follows the player. */
    private fun play(file: File, holder: LinearLayout) {
        // A holder that already has a seek bar means playback is running, so a second tap is
        // ignored.
        if (holder.childCount > 0) return
        // Shared by the player callbacks, the seek listener and the ticker; it is true only
        // between onPrepared and release.
        val prepared = Ref.BooleanRef()
        val player = MediaPlayer()
        val seek = SeekBar(activity)
        holder.addView(seek)
        seek.setOnSeekBarChangeListener(AudioPreviewSeekListener(prepared, player))
        val ticker = AudioProgressTicker(prepared, activity, seek, player)
        player.setOnPreparedListener {
            prepared.element = true
            // The seek bar's range is the duration in milliseconds, and the ticker starts only
            // once playback has begun.
            seek.max = it.duration
            it.start()
            activity.uiHandler.post(ticker)
        }
        // Completion releases the player and clears the holder, so a later tap can play the file
        // again.
        player.setOnCompletionListener { prepared.element = false; it.release(); holder.removeAllViews() }
        // Returning true marks the error as handled, so the completion listener is not called
        // after it.
        player.setOnErrorListener { p, _, _ ->
            prepared.element = false
            p.release()
            holder.removeAllViews()
            Toast.makeText(activity, R.string.attachment_preview_error, Toast.LENGTH_SHORT).show()
            true
        }
        holder.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = Unit
            // Leaving the window releases a prepared player and clears the flag, so the ticker and
            // seek listener stop touching it.
            override fun onViewDetachedFromWindow(v: View) {
                if (prepared.element) { prepared.element = false; player.release() }
            }
        })
        // A failure in setDataSource or prepareAsync releases the player and removes the seek bar
        // it had added.
        runCatching { player.setDataSource(file.path); player.prepareAsync() }.onFailure {
            player.release()
            holder.removeAllViews()
            Toast.makeText(activity, R.string.attachment_preview_error, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The first decode reads only the image bounds. boundedSampleSize then picks a sample size
     * that keeps the pixel count within THUMBNAIL_PIXELS, and null means no thumbnail. The decoded
     * bitmap is compressed to JPEG at quality 70, and a result over THUMBNAIL_BYTES is dropped.
     */
    private fun thumbnail(file: File): ByteArray? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        val sample = boundedSampleSize(bounds.outWidth, bounds.outHeight, THUMBNAIL_PIXELS) ?: return null
        val bitmap = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
        ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 70, it); bitmap.recycle() }.toByteArray()
            .takeIf { it.size <= THUMBNAIL_BYTES }
    }.getOrNull()

    private companion object {
        // 160,000 pixels is, for example, 400 × 400.
        const val THUMBNAIL_PIXELS = 160_000L
        const val THUMBNAIL_BYTES = 96 * 1024
        const val NAME_CHARACTERS = 32
    }
}
