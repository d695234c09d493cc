/*
 * Exercises three settings policies as plain functions. CategoryNotificationPolicy merges global
 * notification preferences with a category mode, a peer mode and a synced mute. AutoDownloadPolicy
 * decides from profile, data preferences, network, chat kind, MIME type and size whether a file
 * may be fetched. GalleryExportTransaction saves a file through a GalleryExportBackend at most
 * once per key. The gallery test supplies an in-memory backend and a recorded-key set, so it can
 * count writes and set up a lost record or an interrupted run.
 */
package com.belmeza.messenger.ui.settings

import com.belmeza.messenger.data.DataPreferences
import com.belmeza.messenger.data.NotificationPreferences
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsRulesTest {
    @Test
    fun categoryModesOnlyNarrowTheGlobalNotifications() {
        val global = NotificationPreferences(enabled = true, previews = true, sound = true, vibration = true)
        // A peer that inherits takes its category's mode; a peer's own mode wins over it.
        assertEquals(global, CategoryNotificationPolicy.resolve(global, NotificationMode.ALERT, NotificationMode.INHERIT))
        // SILENT keeps notifications and previews on but turns sound and vibration off.
        val silent = CategoryNotificationPolicy.resolve(global, NotificationMode.SILENT, NotificationMode.INHERIT)
        assertTrue(silent.enabled && silent.previews && !silent.sound && !silent.vibration)
        // A peer's MUTE overrides its category's ALERT and disables notifications.
        assertFalse(CategoryNotificationPolicy.resolve(global, NotificationMode.ALERT, NotificationMode.MUTE).enabled)
        // With the category muted, a peer set to ALERT gets the full global preferences back.
        assertEquals(global, CategoryNotificationPolicy.resolve(global, NotificationMode.MUTE, NotificationMode.ALERT))
        // A synced mute disables notifications even when both the category and the peer say ALERT.
        assertFalse(CategoryNotificationPolicy.resolve(global, NotificationMode.ALERT, NotificationMode.ALERT, syncedMute = true).enabled)
        // Nothing the global settings turn off is turned on again.
        val quiet = global.copy(enabled = false, sound = false)
        assertEquals(quiet, CategoryNotificationPolicy.resolve(quiet, NotificationMode.ALERT, NotificationMode.ALERT))
    }

    @Test
    fun autoDownloadNeedsNetworkChatKindMediaAndSizeAllowed() {
        // The profile allows up to 5 MiB (5,242,880 bytes) and excludes groups. The global
        // preferences allow images and audio but not video, and forbid mobile data.
        val profile = DownloadProfile(enabled = true, maxBytes = 5L * 1024 * 1024, groups = false)
        val global = DataPreferences(autoDownloadImages = true, autoDownloadVideo = false, autoDownloadAudio = true, useMobileData = false, animations = true)
        // Each call changes one argument of an allowed baseline: Wi-Fi, a direct chat and a
        // 1000-byte JPEG.
        fun allows(network: DownloadNetwork = DownloadNetwork.WIFI, chat: DownloadChat = DownloadChat.DIRECT, mime: String = "image/jpeg", size: Long? = 1000L, data: DataPreferences = global) =
            AutoDownloadPolicy.allows(profile, data, network, chat, mime, size)
        assertTrue(allows())
        // The limit is inclusive: exactly maxBytes passes, while one byte more is refused.
        assertTrue(allows(size = profile.maxBytes))
        assertFalse(allows(size = profile.maxBytes + 1))
        // An unknown size and a zero size are both refused.
        assertFalse(allows(size = null))
        assertFalse(allows(size = 0L))
        assertFalse(allows(network = DownloadNetwork.UNKNOWN))
        // MOBILE is refused while useMobileData is false; with it true, ROAMING passes.
        assertFalse(allows(network = DownloadNetwork.MOBILE))
        assertTrue(allows(network = DownloadNetwork.ROAMING, data = global.copy(useMobileData = true)))
        assertFalse(allows(chat = DownloadChat.GROUP))
        // An unknown chat kind is refused just like a group.
        assertFalse(allows(chat = DownloadChat.UNKNOWN))
        assertTrue(allows(mime = "audio/ogg"))
        assertFalse(allows(mime = "video/mp4"))
        assertFalse(allows(mime = "application/pdf"))
        // A disabled profile refuses even the baseline case.
        assertFalse(AutoDownloadPolicy.allows(profile.copy(enabled = false), global, DownloadNetwork.WIFI, DownloadChat.DIRECT, "image/jpeg", 1000L))
    }

    @Test
    fun galleryExportSavesEachEventOnce() {
        // Entries are kept by key in insertion order, and each write call is counted. create adds
        // a pending record, and publish replaces it with a non-pending copy.
        val backend = object : GalleryExportBackend {
            val entries = linkedMapOf<String, GalleryExportRecord>()
            var writes = 0
            override fun find(key: String, mime: String) = entries[key]
            override fun create(key: String, mime: String) = GalleryExportRecord(key, true).also { entries[key] = it }
            override fun write(record: GalleryExportRecord, source: File) { writes++ }
            override fun publish(record: GalleryExportRecord) { entries[record.id] = record.copy(pending = false) }
        }
        val recorded = mutableSetOf<String>()
        // The two lambdas test and add the key in recorded; the adding one returns true to report
        // success.
        fun export(key: String) = GalleryExportTransaction.execute(key, "image/png", File("unused"), backend, { key in recorded }, { recorded.add(key); true })
        assertEquals(GalleryExportResult.SAVED, export("a"))
        assertEquals(GalleryExportResult.ALREADY_SAVED, export("a"))
        // The second export of a makes neither a new entry nor a second write.
        assertEquals(1, backend.entries.size)
        assertEquals(1, backend.writes)
        // Published but not recorded (the record was lost): recorded now, not written again.
        recorded.clear()
        assertEquals(GalleryExportResult.ALREADY_SAVED, export("a"))
        // The write count stays at 1, so the already published file is not copied again.
        assertEquals(1, backend.writes)
        // A pending entry left by an interrupted run is finished, not duplicated.
        backend.entries["b"] = GalleryExportRecord("b", true)
        assertEquals(GalleryExportResult.SAVED, export("b"))
        // Only a and b exist afterwards, and publish has cleared b's pending flag.
        assertEquals(2, backend.entries.size)
        assertFalse(backend.entries.getValue("b").pending)
    }
}
