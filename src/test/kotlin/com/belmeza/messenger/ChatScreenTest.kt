/*
 * Drives the chat screen end to end under Robolectric: each test signs in, lets a peer device
 * write into the shared chat, starts the app, and then acts through View and Compose lookups.
 * openChatWithAnn is the common setup. It seeds the peer's messages before start(), so the
 * launch's sync already carries them. It returns the peer and the chat id, so tests can check what
 * the peer's side received. Waits poll the main looper through ComposeFinder until a condition
 * holds, instead of asserting once.
 */
package com.belmeza.messenger

import android.content.ClipboardManager
import android.view.accessibility.AccessibilityNodeInfo
import com.belmeza.messenger.Accounts.Peer
import com.belmeza.messenger.Accounts.signIn
import com.belmeza.messenger.Accounts.start
import com.belmeza.messenger.ViewFinder.click
import com.belmeza.messenger.ViewFinder.clickDescribed
import com.belmeza.messenger.ViewFinder.find
import com.belmeza.messenger.ViewFinder.longClick
import com.belmeza.messenger.ViewFinder.type
import com.belmeza.messenger.ViewFinder.waitFor
import com.belmeza.messenger.ViewFinder.waitGone
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** Issue 6's jobs, from the app's start, with Ann's device as the peer on the same server file. */
@RunWith(AppHostRunner::class)
class ChatScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun text(id: Int) = app.getString(id)
    /**
     * This is a function rather than a field, so each call finds the composer that is on screen
     * now; the draft test uses it after start() has rebuilt the UI.
     */
    private fun composer() = ViewFinder.field(id = R.id.chat_composer)

    /** Ann's direct chat with me, holding [messages]; the app started afresh and the chat opened. */
    private fun openChatWithAnn(vararg messages: String): Pair<Peer, String> {
        val me = signIn()
        val ann = Peer("Ann")
        val chat = ann.direct(me)
        messages.forEach { ann.send(chat, it) }
        // Seeding comes before this launch, so the first sync already holds every message.
        start()
        // Waiting for the last message shows that the whole batch reached the chat list before the
        // row is clicked.
        waitFor(messages.last())
        click("Ann")
        // The composer being shown marks the chat screen as open.
        ComposeFinder.waitFor("the chat") { ViewFinder.views().any { it.id == R.id.chat_composer && it.isShown } }
        return ann to chat
    }

    @Test
    fun openingAChatShowsItsMessagesAndMarksItRead() {
        // Three unread messages give the row an unread count of 3, which is checked for absence
        // after leaving.
        openChatWithAnn("one", "two", "three")
        waitFor("one")
        waitFor("three")
        assertNotNull(find("Ann"))
        // The status is polled because it appears only after the screen has settled, not at the
        // moment it opens.
        ComposeFinder.waitFor("the status") { find(text(R.string.chat_connected)) != null }
        clickDescribed(text(R.string.back))
        // The status vanishing confirms the chat screen has closed before the list is inspected.
        waitGone(text(R.string.chat_connected))
        // find searches the View tree and texts() searches Compose semantics, so neither the row's
        // count nor the badge may still read 3 once the chat has been opened.
        ComposeFinder.waitFor("no unread count in the row and the badge") { find("3") == null && "3" !in ComposeFinder.texts() }
    }

    @Test
    fun sendsTextKeepingTheDraftAcrossLeavingAndRestart() {
        val (ann, chat) = openChatWithAnn("hello")
        // Send is pressed with an empty composer; the final check of the peer's bodies shows that
        // this sent nothing.
        clickDescribed(text(R.string.send))
        type("see you", id = R.id.chat_composer)
        clickDescribed(text(R.string.back))
        // The list previews an unsent draft as the draft label, a colon and the text.
        waitFor(text(R.string.chat_list_draft_label) + ": see you")

        // A fresh start() shows that the draft was stored, not just held in memory.
        start()
        waitFor(text(R.string.chat_list_draft_label) + ": see you")
        click("Ann")
        // runCatching turns a failed composer lookup into "not yet", so the wait keeps polling
        // until the chat is on screen.
        ComposeFinder.waitFor("the draft") { runCatching { composer().text.toString() == "see you" }.getOrDefault(false) }
        clickDescribed(text(R.string.send))
        ComposeFinder.waitFor("Ann receiving it") { "see you" in ann.bodies(chat) }
        waitFor("see you")
        waitFor(text(R.string.chat_connected))
        // A successful send leaves the composer empty.
        assertEquals("", composer().text.toString())
        assertEquals(listOf("hello", "see you"), ann.bodies(chat))
    }

    @Test
    fun retriesAFailedSend() {
        val me = signIn()
        val ann = Peer("Ann")
        val chat = ann.direct(me)
        ann.send(chat, "hello")
        // A send that failed all its attempts.
        DurableSendQueue(app).enqueueText(chat, "late", null, null)
        val store = SecureStore(app)
        // getStrict reads the stored job list as raw JSON; index 0 is the job just enqueued.
        val jobs = JSONArray(store.getStrict("durable_send_queue_v1"))
        jobs.getJSONObject(0).put("attempt_count", 10)
        // The raised count is written back before start(), so the app reads the job with its
        // attempts used up and shows the row as failed.
        store.put("durable_send_queue_v1", jobs.toString(), commit = true)

        start()
        waitFor("hello")
        click("Ann")
        waitFor("late")
        // The retry action sits in the message's long-press menu.
        longClick("late")
        click(text(R.string.chat_retry))
        ComposeFinder.waitFor("Ann receiving it") { "late" in ann.bodies(chat) }
    }

    @Test
    fun renamesTheConversationFromTheMenu() {
        openChatWithAnn("hello")
        clickDescribed(text(R.string.chat_menu))
        click(text(R.string.rename))
        // The rename dialog's name field is the last text field on screen.
        ViewFinder.lastField().setText("Lunch crew")
        click(text(R.string.save))
        waitFor("Lunch crew")
        // After leaving, the list row carries the new title beside the last message.
        clickDescribed(text(R.string.back))
        waitFor("Lunch crew")
        waitFor("hello")
    }

    @Test
    fun copiesAndDeletesAMessageAfterConfirmation() {
        val (ann, chat) = openChatWithAnn("hello")
        type("oops", id = R.id.chat_composer)
        clickDescribed(text(R.string.send))
        ComposeFinder.waitFor("Ann receiving it") { "oops" in ann.bodies(chat) }
        waitFor("oops")

        longClick("oops")
        click(text(R.string.copy))
        // The clipboard's first item must hold exactly the message body, and a toast confirms the
        // copy.
        assertEquals("oops", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertEquals(text(R.string.copied), ShadowToast.getTextOfLatestToast())

        // Accessibility services get the same actions as the long press, on the row (its selectable text hands long presses up).
        fun labels(): List<String> {
            // This returns an empty list while the text isn't shown, so the wait simply tries
            // again.
            var row = find("oops") as android.view.View? ?: return emptyList()
            // Climbs the parent chain from the text view to its MessageItemView row, where the
            // accessibility actions are set.
            while (row !is com.belmeza.messenger.ui.chat.MessageItemView) row = row.parent as android.view.View
            // Collects the labels of the row's accessibility actions and drops actions that have
            // none.
            return AccessibilityNodeInfo.obtain().also(row::onInitializeAccessibilityNodeInfo).actionList.mapNotNull { it.label?.toString() }
        }
        // Once the row is shown anew as the sent message (the queue's local row can't be deleted).
        ComposeFinder.waitFor("the sent row's actions") { labels().containsAll(listOf(text(R.string.copy), text(R.string.delete_message))) }

        longClick("oops")
        click(text(R.string.delete_message))
        // Deleting asks for confirmation first; the message goes only after the Delete button is
        // pressed.
        waitFor(text(R.string.delete_message_confirmation))
        click(text(R.string.delete))
        waitFor(text(R.string.message_deleted))
        // The deletion must reach the peer's copy of the chat, not just the local list.
        ComposeFinder.waitFor("the deletion at Ann's") { "oops" !in ann.bodies(chat) }
        assertFalse(ViewFinder.shownTexts().contains("oops"))
    }

    @Test
    fun aLongMessageWrapsWholeInsideItsBubble() {
        // The text is 12 characters plus 4 × 37, which is 160 in all, far more than one line
        // holds.
        val long = "pizza at 8? " + "bring napkins and the big plates too ".repeat(4)
        openChatWithAnn(long)
        waitFor(long)
        val body = find(long)!!
        val bubble = body.parent as android.view.View
        assertTrue("wraps: ${body.layout.lineCount}", body.layout.lineCount > 1)
        // The view must be at least as tall as its laid-out text plus padding, so no line is
        // clipped.
        assertTrue("every line laid out", body.height >= body.layout.height + body.totalPaddingTop + body.totalPaddingBottom)
        assertTrue("inside the bubble", body.width <= bubble.width)
    }

    @Test
    fun scrollingToTheTopLoadsTheOlderPageAndLatestJumpsBack() {
        // Sixty-four messages exceed one page, so the older ones arrive only by scrolling up.
        openChatWithAnn(*Array(64) { "note $it" })
        val timeline = ViewFinder.views().filterIsInstance<com.belmeza.messenger.ui.chat.ChatTimelineView>().single()
        waitFor("note 63")
        // Before any scrolling, the adapter holds exactly one page.
        assertEquals(ChatsScreen.HISTORY_PAGE, timeline.adapter!!.itemCount)
        timeline.smoothScrollToPosition(0)
        // A sync that lands while the list scrolls holds its paging back; the user then scrolls up again.
        var waits = 0
        // waits counts only the polls where the list is idle and the older page is still missing.
        // Every 20th such poll jumps to row 6 and scrolls to the top again, which starts a new
        // load attempt.
        ComposeFinder.waitFor("the older page") {
            (timeline.adapter!!.itemCount == 64).also { loaded ->
                if (!loaded && timeline.scrollState == androidx.recyclerview.widget.RecyclerView.SCROLL_STATE_IDLE && ++waits % 20 == 0) {
                    timeline.scrollToPosition(6)
                    timeline.smoothScrollToPosition(0)
                }
            }
        }
        // With the older page in and the list at the top, the jump-to-latest button appears.
        waitFor(text(R.string.chat_latest))
        click(text(R.string.chat_latest))
        waitFor("note 63")
        // The button hides again once the newest message is back in view.
        waitGone(text(R.string.chat_latest))
    }
}
