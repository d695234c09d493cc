/*
 * Exercises the Chats and Contacts tabs from launch: the synced list with unread counts, a failed
 * sync keeping the cached rows, search, adding a contact by device id, and creating a group. Peers
 * write to the shared server before start(), and each test waits for their text to appear before
 * acting. One test edits the server's SQLite file directly to expire this device's session, so the
 * next sync fails.
 */
package com.belmeza.messenger

import android.database.sqlite.SQLiteDatabase
import com.belmeza.messenger.Accounts.Peer
import com.belmeza.messenger.Accounts.signIn
import com.belmeza.messenger.Accounts.start
import com.belmeza.messenger.ComposeFinder.clickText
import com.belmeza.messenger.ComposeFinder.texts
import com.belmeza.messenger.ViewFinder.click
import com.belmeza.messenger.ViewFinder.field
import com.belmeza.messenger.ViewFinder.find
import com.belmeza.messenger.ViewFinder.type
import com.belmeza.messenger.ViewFinder.waitFor
import com.belmeza.messenger.ViewFinder.waitGone
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** Issue 5's jobs, from the app's start: the Chats tab, its search, the Contacts tab and a new group. */
@RunWith(AppHostRunner::class)
class ChatsTabTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun text(id: Int) = app.getString(id)

    @Test
    fun chatsTabShowsSyncedConversationsWithUnreadCountsAndTheBadge() {
        val me = signIn()
        start()
        // The empty hint confirms a launch with no chats; the 100 messages sent afterwards arrive
        // with the second start().
        waitFor(text(R.string.empty_chats_hint))
        val ann = Peer("Ann")
        val chat = ann.direct(me)
        repeat(100) { ann.send(chat, "hello $it") }

        start()
        waitFor("hello 99")
        assertNotNull(find("Ann"))
        // The row shows the exact count 100, while the badge, found in Compose semantics, is
        // capped as 99+.
        assertNotNull(find("100"))
        ComposeFinder.waitForText("99+")
    }

    @Test
    fun syncFailureShowsTheStatusAndKeepsTheCachedList() {
        val me = signIn()
        val ann = Peer("Ann")
        val chat = ann.direct(me)
        ann.send(chat, "first")
        val activity = start()
        waitFor("first")

        // Setting access_expires_at to 0 on this device's session row expires its access on the
        // server, so the next sync fails.
        SQLiteDatabase.openDatabase(File(app.filesDir, "messenger-server.sqlite3").path, null, SQLiteDatabase.OPEN_READWRITE).use {
            it.execSQL("UPDATE sessions SET access_expires_at = 0 WHERE device_id = ?", arrayOf(me))
        }
        ann.send(chat, "second")
        // Asks for a sync now instead of waiting for one.
        activity.requestSync()
        // Either status is accepted, since the failure may show as offline or as reconnecting.
        ComposeFinder.waitFor("the sync failure") { find(text(R.string.offline_error)) != null || find(text(R.string.reconnecting_sync)) != null }
        assertNotNull(find("first"))
        // The cached message stays shown, and the one sent after the expiry never arrives.
        assertNull(find("second"))
    }

    @Test
    fun searchFiltersTheRows() {
        val me = signIn()
        val ann = Peer("Ann")
        ann.send(ann.direct(me), "about lunch")
        val carl = Peer("Carl")
        carl.send(carl.group("Team", me), "standup")
        start()
        waitFor("standup")
        waitFor("about lunch")

        // "tea" matches the title Team, and "LUNCH" later matches the preview "about lunch", so
        // search covers titles and last messages and ignores case.
        type("tea", id = R.id.chats_search)
        waitGone("about lunch")
        assertNotNull(find("Team"))
        type("LUNCH", id = R.id.chats_search)
        waitGone("standup")
        assertNotNull(find("about lunch"))
        type("nobody", id = R.id.chats_search)
        waitFor(text(R.string.nothing_found))
    }

    @Test
    fun contactsTabAddsByUuidAndStartsTheDirectChat() {
        val me = signIn()
        val ann = Peer("Ann")
        ann.send(ann.direct(me), "hi")
        val carl = Peer("Carl")
        start()
        waitFor("hi")
        clickText(text(R.string.contacts))
        waitFor("Ann")

        // The first click opens the form and the second submits it empty, which must set the
        // missing-id error on the field.
        click(text(R.string.add_contact))
        click(text(R.string.add_contact))
        assertEquals(text(R.string.peer_uuid_missing), field(text(R.string.enter_uuid)).error)
        type("not-a-uuid", text(R.string.enter_uuid))
        click(text(R.string.add_contact))
        // A malformed id gets the enter_uuid prompt back as its error.
        assertEquals(text(R.string.enter_uuid), field(text(R.string.enter_uuid)).error)
        type(carl.device, text(R.string.enter_uuid))
        type("Carl", text(R.string.contact_name))
        click(text(R.string.add_contact))
        // The contact's device id is shown once the contact is added.
        waitFor(carl.device)

        click("Carl")
        ComposeFinder.waitFor("the chat") { ViewFinder.views().any { it.id == R.id.chat_composer && it.isShown } }
        // The title comes with the sync that follows the chat's creation.
        waitFor("Carl")
        // One of the second peer's chats lists this device among its members, which shows the chat
        // exists on the server.
        ComposeFinder.waitFor("Carl's chat") { carl.receive().any { c -> c.getJSONArray("members").toString().contains(me) } }
    }

    @Test
    fun newGroupPicksMembersRefusesMissingOnesAndOpens() {
        val me = signIn()
        val ann = Peer("Ann")
        ann.send(ann.direct(me), "from ann")
        val carl = Peer("Carl")
        carl.send(carl.direct(me), "from carl")
        start()
        waitFor("from carl")
        clickText(text(R.string.contacts))
        waitFor("Carl")

        click(text(R.string.new_group))
        // Creating a group with nobody picked is refused with a toast.
        click(text(R.string.create))
        assertEquals(text(R.string.select_at_least_one_contact), ShadowToast.getTextOfLatestToast())
        click("Ann")
        waitFor(app.getString(R.string.members_selected, 1))
        type("car", text(R.string.search_contacts))
        // After filtering by "car", exactly one shown "Ann" text must remain; the count of 2 that
        // follows holds only if the first pick survived the filter.
        ComposeFinder.waitFor("the filter") { ViewFinder.shownTexts().count { it == "Ann" } == 1 }
        click("Carl")
        waitFor(app.getString(R.string.members_selected, 2))
        click(text(R.string.create))
        // With members picked but no name, creation is refused with an error on the name field.
        assertEquals(text(R.string.enter_name), field(text(R.string.group_name)).error)
        type("Team", text(R.string.group_name))
        click(text(R.string.create))

        waitFor("Team")
        // The peer receives the new group under its title.
        ComposeFinder.waitFor("the group at Ann's") { ann.receive().any { it.getString("title") == "Team" } }
        // A shown composer means the new group opened; the Compose texts form the failure message.
        assertTrue(texts().toString(), ViewFinder.views().any { it.id == R.id.chat_composer && it.isShown })
    }
}
