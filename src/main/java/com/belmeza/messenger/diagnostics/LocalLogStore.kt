/*
 * Keeps per-launch diagnostic logs as JSON-lines files under the app's files directory, one file
 * per store instance. Construction creates the launch file and prunes older launches by age, count
 * and total size. append redacts and truncates each field before writing one JSON line, and stops
 * non-error writes once a line would overflow the file's cap. page reads a file back from a byte
 * offset within entry and byte limits and returns a cursor for the next call. Writing, listing and
 * deleting are synchronized on the store; reading pages is not.
 */
package com.belmeza.messenger.diagnostics

import android.content.Context
import java.io.File
import java.io.RandomAccessFile
import java.util.UUID
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class LocalLogStore(
    context: Context,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    private val directory = File(context.filesDir, "diagnostics/logs").apply { mkdirs() }
    private val json = Json { ignoreUnknownKeys = true }
    // The id starts with the creation time in milliseconds, which summaries parses back from the
    // text before the first '-'; the UUID tail fits SAFE_ID's hex-and-dash part.
    val activeId: String = "${now()}-${UUID.randomUUID()}"
    private val activeFile = file(activeId).apply { createNewFile() }
    // Once the launch file is full, only errors are still attempted.
    private var capped = false

    init {
        // Runs after activeFile exists, so the active file counts toward the size total but is
        // never deleted.
        prune()
    }

    @Synchronized
    fun append(level: String, category: String, message: String, throwable: Throwable? = null) {
        // Errors pass this check but are still dropped below if their line does not fit.
        if (capped && level !in setOf("ERROR", "FATAL")) return
        val entry =
            LogEntry(
                timestampMs = now(),
                level = level.sanitizeToken().take(8),
                category = category.sanitizeToken().take(40),
                message = redact(message).take(2_000),
                throwable = throwable?.let(::safeThrowable),
            )
        val line = json.encodeToString(entry) + "\n"
        // The length is the UTF-8 byte count. With 5,242,800 bytes written and a 100-byte line,
        // 5,242,900 exceeds 5,242,880, so the entry is dropped and capped is set.
        if (activeFile.length() + line.toByteArray().size > MAX_LAUNCH_BYTES) {
            capped = true
            return
        }
        // Write failures are swallowed.
        runCatching { activeFile.appendText(line, Charsets.UTF_8) }
    }

    @Synchronized
    fun summaries(): List<LaunchLogSummary> =
        logFiles()
            .mapNotNull { file ->
                val started = file.nameWithoutExtension.substringBefore('-').toLongOrNull() ?: return@mapNotNull null
                LaunchLogSummary(file.nameWithoutExtension, started, file.length(), file == activeFile)
            }
            .sortedByDescending { it.startedAtMs }

    fun page(id: String, offset: Long = 0, limit: Int = 100, maxBytes: Int = 128 * 1024): LogPage {
        val file = safeFile(id) ?: return LogPage(emptyList(), 0, true)
        val result = mutableListOf<LogEntry>()
        // The offset is clamped to 0 through the file length.
        var cursor = offset.coerceIn(0, file.length())
        var bytesRead = 0
        RandomAccessFile(file, "r").use { random ->
            random.seek(cursor)
            // limit is clamped to 1–200 and maxBytes to 1,024–262,144. The budget is checked
            // before each read, so the last line may exceed it.
            while (result.size < limit.coerceIn(1, 200) && bytesRead < maxBytes.coerceIn(1_024, 256 * 1024)) {
                val rawLine = random.readLine() ?: break
                // Each byte became one char, so this counts bytes, excluding the line terminator.
                bytesRead += rawLine.length
                // The cursor moves past every line read, including ones that fail to decode and
                // are skipped.
                cursor = random.filePointer
                // readLine maps each byte to one char; rebuild the UTF-8 text from those bytes.
                String(rawLine.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8).let { line ->
                    runCatching { json.decodeFromString<LogEntry>(line) }.getOrNull()?.let(result::add)
                }
            }
        }
        // The returned cursor is passed back as offset to continue; the flag is true once the
        // cursor reaches the end of the file.
        return LogPage(result, cursor, cursor >= file.length())
    }

    fun entries(id: String, limit: Int = 200): List<LogEntry> = page(id, limit = limit.coerceAtMost(200)).entries

    @Synchronized
    fun delete(id: String): Boolean {
        // The current launch's file cannot be deleted.
        if (id == activeId) return false
        return safeFile(id)?.delete() == true
    }

    @Synchronized
    fun deletePrevious(): Boolean = logFiles().filterNot { it == activeFile }.all { it.delete() }

    private fun prune() {
        val cutoff = now() - MAX_AGE_MS
        // Keeps the 19 newest older files, which together with the active file makes 20 launches.
        logFiles().filterNot { it == activeFile }.sortedByDescending { it.lastModified() }.forEachIndexed { index, file ->
            if (file.lastModified() < cutoff || index >= MAX_LAUNCHES - 1) file.delete()
        }
        // This total includes the active file; the oldest files are then deleted until it is at
        // most 50 MiB.
        var total = logFiles().sumOf(File::length)
        logFiles().filterNot { it == activeFile }.sortedBy { it.lastModified() }.forEach { file ->
            if (total > MAX_TOTAL_BYTES) {
                val length = file.length()
                if (file.delete()) total -= length
            }
        }
    }

    private fun logFiles(): List<File> =
        directory.listFiles { file -> file.isFile && file.extension == "jsonl" }?.toList() ?: emptyList()

    private fun file(id: String): File = File(directory, "$id.jsonl")

    private fun safeFile(id: String): File? {
        // The pattern must match the whole id, so an id containing '/' or '.' resolves to no file.
        if (!SAFE_ID.matches(id)) return null
        return file(id).takeIf(File::isFile)
    }

    companion object {
        const val MAX_LAUNCH_BYTES = 5L * 1024L * 1024L
        const val MAX_TOTAL_BYTES = 50L * 1024L * 1024L
        const val MAX_LAUNCHES = 20
        const val MAX_AGE_MS = 14L * 24L * 60L * 60L * 1_000L
        private val SAFE_ID = Regex("[0-9]+-[a-fA-F0-9-]+")
        private val SECRET = Regex("""(?i)(bearer\s+|token[=: ]+|refresh[_-]?token[=: ]+|access[_-]?token[=: ]+|private[_-]?key[=: ]+)[^\s,;]+""")
        private val URI = Regex("""(?i)(content|file)://[^\s]+""")
        private val URL_QUERY = Regex("""(?i)(https?://[^?\s]+)\?[^\s]+""")
        private val EMAIL = Regex("""[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\.[A-Za-z]{2,}""")
        private val PHONE = Regex("""(?<!\w)\+?[0-9][0-9 ()-]{7,}[0-9]""")
        private val UUID_VALUE = Regex("""(?i)\b[0-9a-f]{8}-[0-9a-f-]{27,36}\b""")
        private val PATH = Regex("""(?i)(?:[A-Z]:\\|/data/|/storage/|/sdcard/)[^\s]+""")
        private val JSON_SECRET = Regex("""(?i)(["']?(?:password|secret|api[_-]?key|authorization|cookie|access[_-]?token|refresh[_-]?token)["']?\s*[:=]\s*["']?)[^"'\s,}]+""")

        /**
         * Key-based patterns run first and keep the key through $1, so "token=abc" becomes
         * "token=[REDACTED]".
         */
        fun redact(value: String): String = value
            .replace(JSON_SECRET, "$1[REDACTED]")
            .replace(SECRET, "$1[REDACTED]")
            .replace(URL_QUERY, "$1?[REDACTED]")
            .replace(URI, "[URI]")
            .replace(EMAIL, "[EMAIL]")
            .replace(PHONE, "[PHONE]")
            .replace(UUID_VALUE, "[ID]")
            .replace(PATH, "[PATH]")

        /**
         * Records the class name and at most 24 frames, omitting the throwable's message. File
         * names are cut to their last path segment, and the redacted result is capped at 12,000
         * chars.
         */
        fun safeThrowable(value: Throwable): String = redact(buildString {
            append(value.javaClass.name)
            value.stackTrace.take(24).forEach { frame ->
                append("\n at ")
                append(frame.className)
                append('.')
                append(frame.methodName)
                append('(')
                append(frame.fileName?.substringAfterLast('/')?.substringAfterLast('\\') ?: "Unknown")
                if (frame.lineNumber > 0) append(":${frame.lineNumber}")
                append(')')
            }
        }).take(12_000)

        /**
         * Any char other than a letter, digit, '_', '.' or '-' becomes '_', so "net work" becomes
         * "net_work".
         */
        private fun String.sanitizeToken(): String = replace(Regex("[^A-Za-z0-9_.-]"), "_")
    }
}
