/*
 * Copies the content behind a URI into a temp file in cacheDir, capped at MAX_BYTES, and describes
 * the result as a StagedAttachment. The stage method first queries name, size and type, rejecting
 * sources that report themselves as empty or oversized. It then streams and counts the bytes
 * itself, because the reported size may be missing. Every failure deletes the partial file and
 * surfaces as an AttachmentStageException. reapAbandoned removes leftover temp files by prefix and
 * age, and boundedSampleSize is a standalone image-sizing helper.
 */
package com.belmeza.messenger.attachment

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import java.io.BufferedOutputStream
import java.io.File
import java.util.UUID

/**
 * Reads a content URI into app-private storage with a hard byte budget.
 */
class AttachmentStager(
    private val resolver: ContentResolver,
    private val cacheDir: File,
) {
    @Throws(AttachmentStageException::class)
    fun stage(uri: Uri, conversationId: String): StagedAttachment {
        val metadata = queryMetadata(uri)
        // A null size means unknown; the byte count while streaming still enforces both limits.
        if (metadata.size != null && metadata.size <= 0) throw AttachmentStageException.Empty()
        if (metadata.size != null && metadata.size > MAX_BYTES) {
            throw AttachmentStageException.TooLarge()
        }

        val target = try {
            // A failed mkdirs or createTempFile surfaces as Storage.
            if (!cacheDir.isDirectory && !cacheDir.mkdirs()) {
                throw IllegalStateException("Staging directory unavailable")
            }
            File.createTempFile(PREFIX, ".bin", cacheDir)
        } catch (exception: Exception) {
            throw AttachmentStageException.Storage(exception)
        }

        return try {
            val input = try {
                resolver.openInputStream(uri)
            } catch (exception: SecurityException) {
                throw AttachmentStageException.AccessDenied(exception)
            } catch (exception: Exception) {
                throw AttachmentStageException.Unreadable(exception)
            }
                ?: throw AttachmentStageException.Unreadable()
            var total = 0L
            input.use { source ->
                target.outputStream().use { sink ->
                    val output = BufferedOutputStream(sink, BUFFER_SIZE)
                    val buffer = ByteArray(BUFFER_SIZE)
                    while (true) {
                        val read = try {
                            source.read(buffer)
                        } catch (exception: SecurityException) {
                            throw AttachmentStageException.AccessDenied(exception)
                        } catch (exception: Exception) {
                            throw AttachmentStageException.Unreadable(exception)
                        }
                        if (read < 0) break
                        total += read
                        // Checked before writing, so no more than MAX_BYTES is ever stored; a
                        // source one byte over 512 MiB fails here.
                        if (total > MAX_BYTES) throw AttachmentStageException.TooLarge()
                        output.write(buffer, 0, read)
                    }
                    output.flush()
                    // The flush must come first so buffered bytes reach the descriptor before sync
                    // forces them to disk.
                    sink.fd.sync()
                }
            }
            // Catches sources that report no size but yield no bytes.
            if (total == 0L) throw AttachmentStageException.Empty()
            StagedAttachment(
                correlationId = UUID.randomUUID().toString(),
                conversationId = conversationId,
                displayName = metadata.name,
                mimeType = metadata.mime,
                file = target,
                sizeBytes = total,
            )
        } catch (failure: AttachmentStageException) {
            // Typed failures are rethrown unchanged once the partial file is gone, while any other
            // exception, such as a write error, becomes Storage.
            target.delete()
            throw failure
        } catch (exception: Exception) {
            target.delete()
            throw AttachmentStageException.Storage(exception)
        }
    }

    fun reapAbandoned(maxAgeMs: Long = 24 * 60 * 60_000L) {
        // Only files whose names carry the staging prefix and that were last modified before now
        // minus maxAgeMs (24 h by default) are deleted; a missing directory makes listFiles return
        // null, so nothing happens.
        val cutoff = System.currentTimeMillis() - maxAgeMs
        cacheDir.listFiles { file -> file.isFile && file.name.startsWith(PREFIX) }
            ?.filter { it.lastModified() < cutoff }
            ?.forEach(File::delete)
    }

    private fun queryMetadata(uri: Uri): Metadata {
        var name: String? = null
        var size: Long? = null
        // Query failures are swallowed so that absent metadata falls back to defaults instead of
        // failing the stage.
        runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        val sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE)
                        name = if (nameColumn >= 0 && !cursor.isNull(nameColumn)) {
                            cursor.getString(nameColumn)
                        } else {
                            null
                        }
                        size = if (sizeColumn >= 0 && !cursor.isNull(sizeColumn)) {
                            // Negative sizes are treated as unknown.
                            cursor.getLong(sizeColumn).takeIf { it >= 0 }
                        } else {
                            null
                        }
                    }
                }
        }
        // A failed lookup, or a type without '/', falls back to application/octet-stream.
        val mime = runCatching { resolver.getType(uri) }.getOrNull()
            ?.takeIf { '/' in it }
            ?: "application/octet-stream"
        // Blank names become "file", and long names are cut to 240 characters.
        return Metadata(name?.takeIf(String::isNotBlank)?.take(240) ?: "file", mime, size)
    }

    private data class Metadata(val name: String, val mime: String, val size: Long?)

    companion object {
        private const val BUFFER_SIZE = 256 * 1024
        private const val PREFIX = "attachment-upload-"
        const val MAX_BYTES = 512L * 1024 * 1024
    }
}
// Smallest power-of-two sample size keeping the decoded pixel count within maxPixels.
fun boundedSampleSize(width: Int, height: Int, maxPixels: Long): Int? {
    // Returns null for non-positive dimensions or a non-positive budget.
    if (width <= 0 || height <= 0 || maxPixels <= 0) return null
    var sample = 1
    // Uses integer division; for 4000×3000 with a budget of 3,000,000, sample 1 gives 12M pixels,
    // so the loop tries 2, which gives 2000×1500 = 3M and returns 2.
    while ((width / sample).toLong() * (height / sample) > maxPixels) {
        // Returns null rather than doubling past 2^30, which would overflow Int.
        if (sample > 1 shl 29) return null
        sample *= 2
    }
    return sample
}
