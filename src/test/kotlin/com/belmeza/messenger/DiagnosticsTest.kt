/*
 * UI tests for the diagnostics log screens. Each test reaches the list of launches through
 * settings, then reads, deletes or searches entries and checks the shown text and the log store.
 * One test writes an entry before the app starts, which gives an earlier launch to delete. Another
 * lets a background thread die on an exception and restarts, then searches the log of the next
 * start for the crash.
 */
package com.belmeza.messenger

import com.belmeza.messenger.ComposeFinder.clickText
import com.belmeza.messenger.ComposeFinder.texts
import com.belmeza.messenger.TestApp.app
import com.belmeza.messenger.TestApp.text
import com.belmeza.messenger.diagnostics.AppLog
import com.belmeza.messenger.diagnostics.LocalLogStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppHostRunner::class)
class DiagnosticsTest {
    /**
     * Waits for the current-launch entry, so the list is loaded before a test clicks in it.
     */
    private fun openLogs() {
        clickText(text(R.string.settings))
        clickText(text(R.string.diagnostics_title))
        ComposeFinder.waitForText(text(R.string.logs_title))
        clickText(text(R.string.logs_title))
        ComposeFinder.waitForText(text(R.string.logs_current_launch))
    }

    @Test
    fun thisLaunchsLogIsListedAndReadable() {
        TestApp.signUp()
        openLogs()
        clickText(text(R.string.logs_current_launch))
        ComposeFinder.waitFor("the launch's entries") { texts().any { "Application process started" in it } }
    }

    @Test
    fun anEarlierLaunchsLogIsDeletedAfterConfirmation() {
        // Writing before sign-up puts this entry under a launch earlier than the one the test
        // starts.
        LocalLogStore(app).append("INFO", "test", "an earlier launch")
        TestApp.signUp()
        openLogs()
        // The current launch offers no delete action, so a single delete text shows that both
        // launches are listed.
        ComposeFinder.waitFor("two launches") { texts().count { it == text(R.string.logs_delete) } == 1 }
        clickText(text(R.string.logs_delete))
        ComposeFinder.waitForText(text(R.string.logs_delete_title))
        // The second click hits the same-labelled button of the confirmation dialog.
        clickText(text(R.string.logs_delete))
        ComposeFinder.waitFor("the deletion") { text(R.string.logs_delete) !in texts() }
        // Only one launch summary is left in the store after the deletion.
        assertEquals(1, AppLog.store!!.summaries().size)
    }

    @Test
    fun aCrashOnAnyThreadShowsInTheLogAfterTheNextStart() {
        TestApp.signUp()
        // join waits until the thread has died of the uncaught exception, so it is logged before
        // the restart.
        Thread { throw IllegalStateException("boom") }.apply { start(); join() }
        TestApp.restart()
        openLogs()
        clickText(text(R.string.logs_current_launch))
        ComposeFinder.typeInto(text(R.string.log_search), "Uncaught")
        ComposeFinder.waitFor("the crash") { texts().any { "Uncaught exception" in it } }
    }
}
