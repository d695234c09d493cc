/*
 * Checks LocalLogStore's rules for one launch log file per launch: redaction before writing,
 * paging capped at 200 entries, a per-launch size limit that still admits errors that fit, and
 * pruning of older launch files when a store is built. The context points filesDir at a temporary
 * folder, so each test starts with an empty diagnostics/logs directory. Old launches are seeded as
 * sized, back-dated files before the store is constructed.
 */
package com.belmeza.messenger.diagnostics

import android.content.ContextWrapper
import com.belmeza.messenger.AppHostRunner
import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppHostRunner::class)
class LocalLogStoreTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Redirects filesDir to the test's temporary folder so stores never see other tests' logs.
     */
    private val context by lazy {
        object : ContextWrapper(RuntimeEnvironment.getApplication()) {
            override fun getFilesDir(): File = tmp.root
        }
    }
    /**
     * Created up front so tests can seed launch files before the store starts.
     */
    private val dir by lazy { File(tmp.root, "diagnostics/logs").apply { mkdirs() } }

    @Test
    fun secretsAndPersonalDataAreRedactedBeforeTheyAreWritten() {
        val store = LocalLogStore(context)
        // Each secret-shaped or personal fragment below maps to one expected replacement in the
        // assert that follows.
        store.append(
            "WARN", "auth",
            "token=abc123 for ann@example.com, +1 555 123 4567, https://x.org/p?code=42 /data/user/0/app/x",
            IllegalStateException("password=hunter2"),
        )
        val entry = store.entries(store.activeId).single()
        assertEquals("token=[REDACTED] for [EMAIL], [PHONE], https://x.org/p?[REDACTED] [PATH]", entry.message)
        // The throwable is kept as its class name followed by stack lines.
        assertTrue(entry.throwable!!.startsWith("java.lang.IllegalStateException\n at "))
        // The raw file is checked, not just the parsed entry, so the throwable's secret never
        // reaches disk.
        assertFalse("hunter2" in File(dir, "${store.activeId}.jsonl").readText())
    }

    @Test
    fun pagesAreCappedAt200EntriesAndContinueFromNextOffset() {
        val store = LocalLogStore(context)
        repeat(250) { store.append("INFO", "page", "line $it") }
        // A limit above 200 is cut to 200.
        val first = store.page(store.activeId, limit = 1_000)
        assertEquals((0 until 200).map { "line $it" }, first.entries.map { it.message })
        assertFalse(first.endReached)
        // The default limit reads the remaining 50 entries from where the first page ended, and
        // reports the end.
        val rest = store.page(store.activeId, first.nextOffset)
        assertEquals((200 until 250).map { "line $it" }, rest.entries.map { it.message })
        assertTrue(rest.endReached)
    }

    @Test
    fun oneLaunchLogStopsAt5MiBButStillTakesErrorsThatFit() {
        val store = LocalLogStore(context)
        val file = File(dir, "${store.activeId}.jsonl")
        // Each entry is over 2_000 bytes, so this stops within 3_000 bytes of the cap.
        while (file.length() < LocalLogStore.MAX_LAUNCH_BYTES - 3_000) store.append("INFO", "big", "x ".repeat(1_000))
        // These entries push the file to the cap; those that would exceed it are not written.
        repeat(3) { store.append("INFO", "big", "x ".repeat(1_000)) }
        // An INFO entry after the cap is refused.
        store.append("INFO", "big", "late info")
        // An ERROR entry is still written as long as it fits under the cap.
        store.append("ERROR", "big", "late error")
        assertTrue(file.length() <= LocalLogStore.MAX_LAUNCH_BYTES)
        val text = file.readText()
        assertFalse("late info" in text)
        assertTrue("late error" in text)
    }

    @Test
    fun startPrunesOldLaunchesByCountAgeAndTotalSize() {
        val now = System.currentTimeMillis()
        // Makes a launch file of the given size, back-dated by ageMs against the fixed clock.
        fun log(name: String, ageMs: Long, bytes: Long = 1) = File(dir, "$name.jsonl").apply {
            RandomAccessFile(this, "rw").use { it.setLength(bytes) }
            setLastModified(now - ageMs)
        }
        // 25 launches aged one to 25 minutes; list order runs newest first.
        val recent = (1..25).map { log("$it-a", it * 60_000L) }
        val stale = log("99-a", LocalLogStore.MAX_AGE_MS + 60_000L)
        // The fixed clock makes the age check use the same now as the seeded files.
        val store = LocalLogStore(context, now = { now })
        // Only the MAX_LAUNCHES - 1 newest old launches survive, leaving room for the new active
        // one.
        assertEquals(recent.take(LocalLogStore.MAX_LAUNCHES - 1), recent.filter { it.exists() })
        // A launch older than MAX_AGE_MS is removed even though the count would allow it.
        assertFalse(stale.exists())
        assertEquals(LocalLogStore.MAX_LAUNCHES, store.summaries().size)

        recent.forEach { it.delete() }
        // Two 30 MiB launches (30 shl 20 bytes) over the total-size limit.
        val newer = log("1-b", 60_000L, 30L shl 20)
        val older = log("2-b", 120_000L, 30L shl 20)
        LocalLogStore(context, now = { now })
        assertTrue(newer.exists())
        // Size pruning removes the older launch and keeps the newer.
        assertFalse(older.exists())
    }
}
