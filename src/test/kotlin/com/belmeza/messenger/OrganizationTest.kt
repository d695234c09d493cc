/*
 * Drives the whole app under Robolectric to test chat organization: archiving with undo, muting
 * for an hour, building folders, conflicts from a stale revision, and sharing one document between
 * linked devices. Each test signs in or links a device, then clicks through the chat list and the
 * organize dialog. A peer's device changes the same account's document directly through commit,
 * bypassing the UI. Most UI edits are followed by synced(), so the next step and assertion see the
 * server's committed revision rather than a pending one. Results are checked on the activity's
 * organizationDocument, its unread count and the visible tabs.
 */
package com.belmeza.messenger

import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import com.belmeza.messenger.Accounts.Peer
import com.belmeza.messenger.Accounts.signIn
import com.belmeza.messenger.Accounts.start
import com.belmeza.messenger.ViewFinder.click
import com.belmeza.messenger.ViewFinder.clickDescribed
import com.belmeza.messenger.ViewFinder.field
import com.belmeza.messenger.ViewFinder.find
import com.belmeza.messenger.ViewFinder.longClick
import com.belmeza.messenger.ViewFinder.shownTexts
import com.belmeza.messenger.ViewFinder.type
import com.belmeza.messenger.ViewFinder.waitFor
import com.belmeza.messenger.ViewFinder.waitGone
import com.belmeza.messenger.organization.NativeOrganizationRepository
import com.belmeza.messenger.organization.OrganizationDocument
import com.belmeza.messenger.organization.OrganizationFolder
import com.belmeza.messenger.organization.OrganizationMuteStore
import com.belmeza.messenger.organization.OrganizationScope
import com.belmeza.messenger.organization.OrganizationState
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Issue 14's jobs, from the app's start: archive with undo and mutes, folders, sync with its conflicts, linked devices. */
@RunWith(AppHostRunner::class)
class OrganizationTest {
    /**
     * Resolves string resources through TestApp, so labels match whatever the app shows.
     */
    private fun text(id: Int) = TestApp.text(id)
    /**
     * The platform's OK label confirms the organize dialogs and their pickers.
     */
    private val ok get() = TestApp.app.getString(android.R.string.ok)

    /** Opens the organize dialog from the chat list, once its document is synced. */
    private fun organize() {
        click(text(R.string.organization_title))
        synced()
    }

    /**
     * Waits for the synced status text; later steps rely on it to know the last edit reached the
     * server.
     */
    private fun synced() = waitFor(text(R.string.organization_synced))

    private fun closeDialog() {
        // Picks the last dialog still showing, since dismissed ones can remain in the shown list,
        // and backs out of it; idle lets Compose settle afterwards.
        ShadowDialog.getShownDialogs().last { it.isShowing }.onBackPressed()
        ComposeFinder.idle()
    }

    /**
     * Each pair names a chooser list by its resource (included or excluded) and a chat to pick
     * there, each confirmed with OK; the final OK saves the folder. With settled false the sync
     * wait is skipped, as in the conflict test, where no synced state follows.
     */
    private fun newFolder(name: String, settled: Boolean, vararg choose: Pair<Int, String>) {
        click(text(R.string.organization_new_folder))
        type(name, text(R.string.organization_folder_name))
        choose.forEach { (list, chat) -> click(text(list)); click(chat); click(ok) }
        click(ok)
        if (settled) synced()
    }

    /** This device's tabs over the chat pages, in order. */
    private fun tabs() = shownTexts().filter { it in setOf("Work", "Fresh", "Job", "Mine", "Ann's", "Home") }

    /** Commits [edit] from a peer's device of the account and syncs it, as that device's app would. */
    private fun Peer.commit(edit: (OrganizationDocument) -> OrganizationDocument): OrganizationState = runBlocking {
        // The scope needs the account's user id, read from the native account state for the peer's
        // database path and device.
        val user = JSONObject(NativeBridge.resolveOrganizationAccount(path, device)).getJSONObject("state").getString("userId")
        val scope = OrganizationScope(path, user, device)
        val repository = NativeOrganizationRepository()
        // The first sync yields the current revision and visible document. The edit is staged on
        // that revision under a fresh random id, and the second sync pushes it and returns the
        // resulting state.
        val current = repository.sync(scope, token)
        repository.stage(scope, UUID.randomUUID().toString(), current.revision, edit(current.visible))
        repository.sync(scope, token)
    }

    /** Links the started app to [source]'s account through the link screens. */
    private fun linkTo(source: Peer): MainActivity {
        val activity = start()
        Accounts.linkThroughUi(source)
        // The All chats label shows once linking has finished and the chat list is up.
        waitFor(text(R.string.organization_all_chats))
        // The start's chat sync (and the background organization refresh after it) has ended.
        ComposeFinder.waitFor("the first sync") { !activity.chats.syncing }
        // An extra idle period lets late UI updates land before the test continues.
        ComposeFinder.idle(1000)
        return activity
    }

    @Test
    fun archiveWithUndoAndMutesFromTheChatList() {
        val me = signIn()
        val ann = Peer("Ann")
        val chat = ann.direct(me)
        // Three unread messages make the badge 3, which the mute later greys and drops from the
        // unread total.
        repeat(3) { ann.send(chat, "hi $it") }
        val activity = start()
        waitFor("hi 2")
        ComposeFinder.waitFor("the badge") { activity.chatsUnreadCount == 3 }

        // Long-pressing the row offers archive; undo brings the chat back and then hides itself.
        longClick("Ann")
        click(text(R.string.organization_archive_action))
        waitGone("hi 2")
        click(text(R.string.organization_undo_archive))
        waitFor("hi 2")
        waitGone(text(R.string.organization_undo_archive))

        // Archived again, the chat is restored this time from the organize dialog's archive list.
        longClick("Ann")
        click(text(R.string.organization_archive_action))
        waitGone("hi 2")
        organize()
        click(text(R.string.organization_archive))
        click("Ann")
        click(ok)
        waitFor("hi 2")
        synced()

        click(text(R.string.organization_mute))
        click("Ann")
        // The server time sample that the mute's hour is added to; a sync after the mute takes a new one.
        val sample = OrganizationMuteStore.sample(activity, activity.deviceId!!)!!
        click(text(R.string.organization_mute_hour))
        ComposeFinder.waitFor("the muted badge") { activity.chatsUnreadCount == 0 }
        // The muted chat keeps its badge of 3, but drawn in the palette's muted color.
        val muted = activity.pulsePalette.muted
        assertEquals(muted, (find("3")!!.background as GradientDrawable).color!!.defaultColor)
        val until = activity.organizationDocument.chats.single().muteUntilMs!!
        // The mute end is the sample's server time plus an hour. Subtracting the sample's current
        // server time should leave 3,600,000 ms, less whatever time has passed; the range allows
        // up to 600,000 ms.
        val left = until - sample.now(SystemClock.elapsedRealtime(), sample.bootCount)!!
        assertTrue("$left ms left", left in 3_000_000L..3_600_000L)

        // Waiting for the mute's sync lets the unmute be staged on the new revision.
        synced()
        click(text(R.string.organization_mute))
        click("Ann")
        click(text(R.string.organization_unmute))
        ComposeFinder.waitFor("the badge back") { activity.chatsUnreadCount == 3 }
        assertNull(activity.organizationDocument.chats.single().muteUntilMs)
    }

    @Test
    fun foldersAreCreatedRenamedReorderedAndDeleted() {
        val me = signIn()
        val ann = Peer("Ann")
        ann.send(ann.direct(me), "from ann")
        val carl = Peer("Carl")
        carl.send(carl.direct(me), "from carl")
        start()
        waitFor("from carl")
        organize()

        click(text(R.string.organization_new_folder))
        // A name of only whitespace puts an error on the name field and leaves the dialog open, so
        // closeDialog dismisses it.
        type(" ", text(R.string.organization_folder_name))
        click(ok)
        assertEquals(text(R.string.organization_invalid_name), field(text(R.string.organization_folder_name)).error?.toString())
        closeDialog()
        newFolder("Work", true, R.string.organization_included to "Ann")
        click(text(R.string.organization_new_folder))
        type("Fresh", text(R.string.organization_folder_name))
        // Fresh is unread-only and excludes the first peer's chat. Its preview counts the matching
        // chats: 1 here, the other peer's chat.
        click(text(R.string.organization_unread_only))
        click(text(R.string.organization_excluded)); click("Ann"); click(ok)
        waitFor(TestApp.app.getString(R.string.organization_preview, 1))
        click(ok)
        synced()
        // Moving Fresh up puts it before Work, which is what the tabs assertion checks.
        clickDescribed(text(R.string.organization_move_up) + ": Fresh")
        synced()
        closeDialog()

        assertEquals(listOf("Fresh", "Work"), tabs())
        // Work shows only its included chat; Fresh shows only the unread chat that isn't excluded.
        click("Work")
        waitGone("from carl")
        waitFor("from ann")
        click("Fresh")
        waitGone("from ann")
        waitFor("from carl")

        organize()
        // Clicking a folder in the dialog opens its editor, where it is renamed to Job.
        click("Work")
        type("Job", text(R.string.organization_folder_name))
        click(ok)
        synced()
        click("Job")
        // Once the folder is removed only Fresh stays a tab, and All chats still lists every chat.
        click(text(R.string.organization_remove_folder))
        synced()
        closeDialog()
        assertEquals(listOf("Fresh"), tabs())
        click(text(R.string.organization_all_chats))
        waitFor("from ann")
    }

    @Test
    fun aChangeOnAStaleRevisionShowsTheConflictAndDiscardingReturnsToTheServersDocument() {
        val ann = Peer("Ann")
        // This device joins the peer's account, so both edit one organization document.
        val activity = linkTo(ann)
        organize()
        // The peer commits a folder while this device's dialog still holds the older revision.
        ann.commit { it.putFolder(OrganizationFolder("f1", "Ann's")) }

        // The new folder is staged on the stale revision, so the conflict appears instead of a
        // synced state; meanwhile the local document shows only the pending folder.
        newFolder("Mine", false)
        waitFor(text(R.string.organization_resolve_conflict))
        waitFor(text(R.string.organization_conflict))
        assertEquals(listOf("Mine"), activity.organizationDocument.folders.map { it.name })

        // Resolving with OK discards the local change: the server's document, holding the peer's
        // folder, comes back and a toast confirms it.
        click(text(R.string.organization_resolve_conflict))
        click(ok)
        synced()
        waitGone(text(R.string.organization_conflict))
        assertEquals(text(R.string.organization_delete_accepted), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Ann's"), activity.organizationDocument.folders.map { it.name })
    }

    @Test
    fun linkedDevicesSeeTheSameFoldersArchiveAndMutesAfterASync() {
        val ann = Peer("Ann")
        val activity = linkTo(ann)
        organize()
        newFolder("Home", true)
        // commit with an unchanged document is used only to read what the server now holds after
        // this device's sync.
        assertEquals(listOf("Home"), ann.commit { it }.visible.folders.map { it.name })

        // The peer archives c1 and mutes it until a fixed far-off time; refresh pulls both into
        // this device.
        ann.commit { it.withArchive(setOf("c1"), true).withMute("c1", 4_000_000_000_000L) }
        click(text(R.string.organization_refresh))
        synced()
        closeDialog()
        assertEquals(listOf("Home"), tabs())
        val document = activity.organizationDocument
        assertTrue(document.archived("c1"))
        assertEquals(4_000_000_000_000L, document.chats.single().muteUntilMs)
    }
}
