/*
 * Keeps an inventory of preview files in a fixed subdirectory of the cache root, and deletes them
 * either all at once or by retention rules. scan lists eligible files through entry, which checks
 * each path and reads its header bytes into classify. clear and prune both pass a snapshot to
 * removeMatching, which deletes through MediaCacheLeases so leased files are skipped. Each file is
 * read again just before deletion, and only an entry still equal to its snapshot is removed. Every
 * removal pass ends with a fresh scan, whose totals are returned.
 */
package com.belmeza.messenger.ui.settings.cache

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.CancellationException

class ManagedMediaCache(private val cacheRoot: File) {
    val directory: File get() = File(cacheRoot, "attachment-previews")

    fun scan(cancelled: () -> Boolean = { Thread.currentThread().isInterrupted }): CacheInventory {
        val root = cacheRoot.canonicalFile
        // The directory must be a real directory sitting directly under the canonical root and
        // must not be a symlink; otherwise the result is an empty inventory, not an error.
        if (!directory.isDirectory ||
            Files.isSymbolicLink(directory.toPath()) ||
            directory.canonicalFile.parentFile != root
        ) {
            return CacheInventory(emptyList())
        }
        val entries = buildList {
            directory.listFiles()?.forEach { file ->
                if (cancelled()) throw CancellationException()
                entry(file)?.let(::add)
            }
        }
        return CacheInventory(entries)
    }

    fun clear(
        snapshot: CacheInventory,
        cancelled: () -> Boolean = { Thread.currentThread().isInterrupted },
    ) = removeMatching(snapshot, cancelled) { _, _ -> true }

    fun prune(
        snapshot: CacheInventory,
        ownership: Map<String, OwnedCacheEntry>,
        policy: CacheRetentionPolicy,
        now: Long,
        cancelled: () -> Boolean = { Thread.currentThread().isInterrupted },
    ) = removeMatching(
        CacheInventory(snapshot.entries.sortedBy { ownership[it.file.name]?.lastUsed ?: Long.MAX_VALUE }),
        cancelled,
    ) { entry, removed ->
        val owned = ownership[entry.file.name]
        // Only owned, matching entries outside offline chats qualify. Such an entry goes if it is
        // expired, or while the snapshot total minus the bytes already removed is above the limit.
        // With 100 bytes, a limit of 60 and 30 removed, 70 > 60 keeps removing; once 40 are
        // removed, 60 is not above 60.
        owned != null && owned.matches(entry) &&
            !policy.keepOffline(owned.chatId) &&
            (policy.expired(owned, now) || snapshot.bytes - removed > policy.maximumBytes)
    }

    private fun removeMatching(
        snapshot: CacheInventory,
        cancelled: () -> Boolean,
        shouldRemove: (CacheEntry, Long) -> Boolean,
    ): CacheClearResult {
        var removed = 0L
        var failures = 0
        snapshot.entries.forEach { candidate ->
            if (cancelled()) throw CancellationException()
            if (shouldRemove(candidate, removed)) {
                // whileUnleased returns null for a leased file or one already being deleted, so
                // that file is skipped without counting as a failure.
                MediaCacheLeases.whileUnleased(candidate.file) {
                    val current = entry(candidate.file)
                    // This comparison runs inside the lease check, so a file that changed or
                    // vanished since the snapshot is left alone.
                    if (current == candidate) {
                        if (candidate.file.delete()) {
                            removed += candidate.bytes
                            return@whileUnleased true
                        }
                        // Only a failed delete of an unchanged file counts as a failure.
                        failures++
                    }
                    false
                }
            }
        }
        val remaining = scan(cancelled)
        return CacheClearResult(removed, remaining.bytes, failures, remaining)
    }

    internal fun snapshotEntry(file: File): CacheEntry? = entry(file)

    private fun entry(file: File): CacheEntry? { return try {
        // Rejects files that are not .media, start with a dot, are not regular files or are
        // symlinks. Also rejects any file or directory outside the expected parent chain.
        if (file.extension != "media" || file.name.startsWith(".") || !file.isFile ||
            Files.isSymbolicLink(file.toPath()) ||
            file.canonicalFile.parentFile != directory.canonicalFile ||
            Files.isSymbolicLink(directory.toPath()) ||
            directory.canonicalFile.parentFile != cacheRoot.canonicalFile
        ) null else {
            val attributes = Files.readAttributes(file.toPath(), BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
            if (!attributes.isRegularFile) return null
            val header = ByteArray(32)
            // read returns -1 for an empty file; coerceAtLeast turns that into an empty header,
            // which classifies as OTHER.
            val read = file.inputStream().use { it.read(header) }
            CacheEntry(
                file, attributes.size(), attributes.lastModifiedTime().toMillis(),
                attributes.fileKey()?.toString(), classify(header.copyOf(read.coerceAtLeast(0))),
            )
        }
    } catch (e: Throwable) {
        // Any error, such as the file vanishing mid-read, yields null, so the file is simply left
        // out.
        null
    } }

    companion object {
        /**
         * Tests run in order, so the M4A/M4B brands count as audio before any other ftyp header
         * falls through to VIDEO. A header shorter than a signature never matches it.
         */
        fun classify(header: ByteArray): CacheMediaKind = when {
            header.size >= 3 && header[0] == 0xffu.toByte() && header[1] == 0xd8u.toByte() &&
                header[2] == 0xffu.toByte() -> CacheMediaKind.IMAGE
            header.size >= 8 && header.take(8).toByteArray()
                .contentEquals(byteArrayOf(0x89u.toByte(), 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a)) -> CacheMediaKind.IMAGE
            ascii(header, 0, "GIF8") || (ascii(header, 0, "RIFF") && ascii(header, 8, "WEBP")) -> CacheMediaKind.IMAGE
            ascii(header, 0, "RIFF") && ascii(header, 8, "WAVE") -> CacheMediaKind.AUDIO
            ascii(header, 0, "OggS") || ascii(header, 0, "ID3") || ascii(header, 0, "fLaC") -> CacheMediaKind.AUDIO
            ascii(header, 4, "ftyp") && (ascii(header, 8, "M4A") || ascii(header, 8, "M4B")) -> CacheMediaKind.AUDIO
            ascii(header, 4, "ftyp") -> CacheMediaKind.VIDEO
            else -> CacheMediaKind.OTHER
        }

        /**
         * Each byte is masked to 0–255 before it is compared with the character code.
         */
        private fun ascii(header: ByteArray, offset: Int, value: String): Boolean =
            header.size >= offset + value.length &&
                value.indices.all { header[offset + it].toInt() and 0xff == value[it].code }
    }
}
