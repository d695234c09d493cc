/*
 * Tests the media-cache rules. CacheRetentionPolicy decides from a last-used time whether an owned
 * entry has expired, and it prunes per-chat exceptions to chats still present.
 * ManagedMediaCache.classify sorts bytes into image, audio, video or other by their header.
 * Clearing a scanned inventory deletes cache files except those held by a MediaCacheLeases lease.
 * The clear test works in a temporary directory that its finally block removes.
 */
package com.belmeza.messenger.ui.settings.cache

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CacheRulesTest {
    /**
     * Milliseconds in one day; now and every last-used time are in milliseconds.
     */
    private val day = 86_400_000L

    /**
     * Only chat id, kind and last-used time vary; the other constructor arguments are fixed.
     */
    private fun owned(chat: String, kind: CacheChatKind, lastUsed: Long) = OwnedCacheEntry(chat, kind, 1L, 1L, null, lastUsed)

    @Test
    fun retentionExpiresAfterTheChatsOrItsCategorysDays() {
        val policy = CacheRetentionPolicy(
            categoryDays = mapOf(CacheChatKind.PRIVATE to 7, CacheChatKind.GROUP to 0),
            peers = mapOf("p" to PeerCacheRetention(days = 1)),
        )
        val now = 100 * day
        // With 7 days for PRIVATE and now at day 100, an entry used 1 ms short of 7 days ago is
        // kept. One used exactly 7 days ago expires, so the boundary counts as expired.
        assertFalse(policy.expired(owned("x", CacheChatKind.PRIVATE, now - 7 * day + 1), now))
        assertTrue(policy.expired(owned("x", CacheChatKind.PRIVATE, now - 7 * day), now))
        // The chat's own days win over its category's.
        assertTrue(policy.expired(owned("p", CacheChatKind.PRIVATE, now - day), now))
        // 0 days keeps media; a category without an entry keeps it 30 days.
        assertFalse(policy.expired(owned("x", CacheChatKind.GROUP, 0L), now))
        // CHANNEL has no entry, so the 30-day default applies with the same inclusive boundary.
        assertFalse(policy.expired(owned("x", CacheChatKind.CHANNEL, now - 30 * day + 1), now))
        assertTrue(policy.expired(owned("x", CacheChatKind.CHANNEL, now - 30 * day), now))
        // A last-used time later than now is not treated as expired.
        assertFalse(policy.expired(owned("x", CacheChatKind.PRIVATE, now + day), now))
    }

    @Test
    fun reconcileDropsExceptionsOfChatsThatAreGone() {
        val policy = CacheRetentionPolicy(peers = mapOf("a" to PeerCacheRetention(days = 1), "b" to PeerCacheRetention(keepOffline = true)))
        // a is dropped because it is not in the live set, and b survives. c is live but has no
        // exception, so none is added for it.
        assertEquals(setOf("b"), policy.reconcile(setOf("b", "c")).peers.keys)
        // With no live chats every exception goes, while the category days stay as they were.
        assertEquals(policy.categoryDays, policy.reconcile(emptySet()).categoryDays)
        assertTrue(policy.reconcile(emptySet()).peers.isEmpty())
    }

    @Test
    fun mediaKindIsDetectedFromTheHeader() {
        // Joins strings and byte arrays into one header buffer.
        fun bytes(vararg parts: Any) = parts.flatMap { if (it is String) it.toByteArray().toList() else (it as ByteArray).toList() }.toByteArray()
        // Four filler bytes placed before the tags in the RIFF and ftyp headers.
        val size4 = byteArrayOf(0, 0, 0, 24)
        assertEquals(CacheMediaKind.IMAGE, ManagedMediaCache.classify(byteArrayOf(0xff.toByte(), 0xd8.toByte(), 0xff.toByte(), 0xe0.toByte())))
        assertEquals(CacheMediaKind.IMAGE, ManagedMediaCache.classify(byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a)))
        assertEquals(CacheMediaKind.IMAGE, ManagedMediaCache.classify(bytes("GIF89a")))
        assertEquals(CacheMediaKind.IMAGE, ManagedMediaCache.classify(bytes("RIFF", size4, "WEBPVP8 ")))
        assertEquals(CacheMediaKind.AUDIO, ManagedMediaCache.classify(bytes("RIFF", size4, "WAVEfmt ")))
        assertEquals(CacheMediaKind.AUDIO, ManagedMediaCache.classify(bytes("OggS")))
        assertEquals(CacheMediaKind.AUDIO, ManagedMediaCache.classify(bytes("ID3")))
        // Both headers carry ftyp; the four characters after it decide between audio and video.
        assertEquals(CacheMediaKind.AUDIO, ManagedMediaCache.classify(bytes(size4, "ftypM4A ")))
        assertEquals(CacheMediaKind.VIDEO, ManagedMediaCache.classify(bytes(size4, "ftypisom")))
        // An unrecognised header and an empty array both fall back to OTHER.
        assertEquals(CacheMediaKind.OTHER, ManagedMediaCache.classify(bytes("%PDF-1.7")))
        assertEquals(CacheMediaKind.OTHER, ManagedMediaCache.classify(ByteArray(0)))
    }

    @Test
    fun clearKeepsLeasedFiles() {
        val root = Files.createTempDirectory("cache").toFile()
        try {
            val cache = ManagedMediaCache(root)
            cache.directory.mkdirs()
            val leased = File(cache.directory, "a.media").apply { writeBytes(byteArrayOf(0xff.toByte(), 0xd8.toByte(), 0xff.toByte(), 1)) }
            val free = File(cache.directory, "b.media").apply { writeBytes("OggS and more".toByteArray()) }
            // c.txt lacks the .media suffix; it is counted in no byte total and is missing from
            // the entries after clearing.
            File(cache.directory, "c.txt").writeText("not a cache entry")
            val inventory = cache.scan()
            // The leased file is 4 bytes with an image header; the free file's OggS header makes
            // it audio.
            assertEquals(4L, inventory.bytes(CacheMediaKind.IMAGE))
            assertEquals(free.length(), inventory.bytes(CacheMediaKind.AUDIO))
            // The lease is open only for this clear call, and use closes it afterwards.
            val result = MediaCacheLeases.acquire(leased).use { cache.clear(inventory) }
            assertTrue(leased.isFile)
            assertFalse(free.exists())
            // The 13 removed bytes are the length of "OggS and more", and the 4 is the leased
            // file. The last field is compared with itself because the next line checks it.
            assertEquals(CacheClearResult(13L, 4L, 0, result.after), result)
            assertEquals(listOf(leased), result.after.entries.map { it.file })
            // Once the lease is closed the file can go.
            assertEquals(4L, cache.clear(cache.scan()).removedBytes)
            assertFalse(leased.exists())
        } finally {
            root.deleteRecursively()
        }
    }
}
