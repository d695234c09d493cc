/*
 * Checks AppLog, the process-wide logger, against the LocalLogStore it writes into, as set up by
 * AppHostRunner. A helper pages through the active launch log to read it all, and another polls
 * for asynchronous writes. One test shows that an uncaught exception on a plain thread is logged
 * as FATAL; the other stalls the writer to force dropped events and checks that the drop is
 * reported.
 */
package com.belmeza.messenger.diagnostics

import com.belmeza.messenger.AppHostRunner
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppHostRunner::class)
class AppLogTest {
    /**
     * Reads the active launch log page by page, 200 entries at a time, following nextOffset until
     * endReached.
     */
    private fun LocalLogStore.all(): List<LogEntry> {
        val out = mutableListOf<LogEntry>()
        var offset = 0L
        do {
            val page = page(activeId, offset, 200)
            out += page.entries
            offset = page.nextOffset
        } while (!page.endReached)
        return out
    }

    /**
     * Polls every 20 ms for up to 10 seconds, then asserts once more so a timeout fails the test.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(condition())
    }

    @Test
    fun anUncaughtExceptionOnAnyThreadIsWrittenToTheCurrentLaunchLog() {
        val store = AppLog.store!!
        // join() returns after the thread has died; the check right after expects the crash entry
        // already in the store.
        Thread { throw IllegalStateException("boom") }.apply { start(); join() }
        assertTrue(store.all().any {
            it.level == "FATAL" && it.category == "crash" && it.throwable!!.startsWith("java.lang.IllegalStateException")
        })
    }

    @Test
    fun eventsDroppedByBackpressureAreReportedInTheLog() {
        val store = AppLog.store!!
        // Holding the store's lock stalls the writer, so the queue fills and later events are dropped.
        synchronized(store) {
            // Floods the queue while the writer is blocked on the store's lock.
            repeat(400) { AppLog.info("flood", "event $it") }
            // Drops are counted even while the writer is still stalled.
            assertTrue(AppLog.droppedCount() > 0)
        }
        // Once the lock is released, the drop is reported as a WARN entry in the logger category.
        waitFor { store.all().any { it.level == "WARN" && it.category == "logger" } }
        // The counter returns to zero after the drop is reported.
        waitFor { AppLog.droppedCount() == 0L }
        // The last flood event was among those dropped, so it never reaches the log.
        assertFalse(store.all().any { it.message == "event 399" })
    }
}
