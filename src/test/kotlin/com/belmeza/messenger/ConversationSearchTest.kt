/*
 * Tests search inside a conversation two ways: through the UI after launch, and directly against
 * LocalConversationSearchModel backed by the in-memory Pages repository. The model calls begin
 * once per query and then next for each page, passing the cursor the previous page returned. It
 * calls cancel on a failed handle and window to open a hit. Pages records these calls in begun,
 * served and cancelled, so tests can check their order and count. Each start and page carries a
 * revision, which lets the model notice that the chat changed under a running search.
 */
package com.belmeza.messenger

import androidx.lifecycle.SavedStateHandle
import androidx.recyclerview.widget.RecyclerView
import com.belmeza.messenger.Accounts.Peer
import com.belmeza.messenger.Accounts.signIn
import com.belmeza.messenger.Accounts.start
import com.belmeza.messenger.ViewFinder.click
import com.belmeza.messenger.ViewFinder.clickDescribed
import com.belmeza.messenger.ViewFinder.find
import com.belmeza.messenger.ViewFinder.type
import com.belmeza.messenger.ViewFinder.waitFor
import com.belmeza.messenger.ViewFinder.waitGone
import com.belmeza.messenger.data.LocalConversationSearchRepository
import com.belmeza.messenger.data.LocalMessageWindow
import com.belmeza.messenger.data.LocalSearchDateRange
import com.belmeza.messenger.data.LocalSearchError
import com.belmeza.messenger.data.LocalSearchException
import com.belmeza.messenger.data.LocalSearchHit
import com.belmeza.messenger.data.LocalSearchPage
import com.belmeza.messenger.data.LocalSearchScope
import com.belmeza.messenger.data.LocalSearchStart
import com.belmeza.messenger.ui.chat.ConversationSearchPhase
import com.belmeza.messenger.ui.chat.LocalConversationSearchModel
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** Issue 13's search in a conversation, from the app's start, with Ann's device on the same server file. */
@RunWith(AppHostRunner::class)
class ConversationSearchTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun text(id: Int) = app.getString(id)

    /** My direct chat with Ann, holding [messages] from her, opened; Ann, the chat and the activity. */
    private fun chatWithAnn(messages: List<String>, files: List<Pair<String, String>> = emptyList()): Triple<Peer, String, MainActivity> {
        val me = signIn()
        val ann = Peer("Ann")
        val chat = ann.direct(me)
        messages.forEach { ann.send(chat, it) }
        // Each file's bytes are just its name, which is enough for a hit on the name.
        files.forEach { (name, mime) -> ann.sendFile(chat, name, mime, name.toByteArray()) }
        val activity = start()
        click("Ann")
        ComposeFinder.waitFor("the chat") { ViewFinder.views().any { it.id == R.id.chat_composer && it.isShown } }
        return Triple(ann, chat, activity)
    }

    private fun openSearch() {
        clickDescribed(text(R.string.chat_menu))
        click(text(R.string.local_search_title))
        // The scope label appearing marks the search panel as open.
        waitFor(text(R.string.local_search_scope))
    }

    /**
     * This is true only when the body lies inside the chat's message list, not inside the results
     * list, which is also a RecyclerView.
     */
    private fun timelineShows(body: String): Boolean = find(body)?.let { view ->
        generateSequence(view.parent) { it.parent }.any { it is RecyclerView && it.id == R.id.chat_message_scroll }
    } == true

    /** The rows of the search panel's results. */
    private fun hits(): List<android.widget.TextView> = ViewFinder.shown().filter { view ->
        generateSequence(view.parent) { it.parent }.filterIsInstance<RecyclerView>().any { it.id != R.id.chat_message_scroll }
    }

    /**
     * Sorting makes the check independent of hit order; the "shown" part of the message is built
     * once, when the call is made.
     */
    private fun waitForHits(vararg expected: String) =
        ComposeFinder.waitFor("hits ${expected.toList()} (shown: ${hits().map { it.text }})") { hits().map { it.text.toString() }.sorted() == expected.sorted() }

    @Test
    fun findsMessagesAndOpensAHitInTheTimeline() {
        // Forty fillers push the first message out of the loaded timeline, so opening its hit must
        // bring older messages in.
        val fillers = List(40) { "filler $it" }
        chatWithAnn(listOf("apple pie recipe") + fillers + "apple juice")
        waitFor("apple juice")
        assertFalse(timelineShows("apple pie recipe"))

        openSearch()
        // An upper-case query still finds both apple messages, so matching ignores case.
        type("APPLE", hint = text(R.string.local_search_hint))
        waitFor(app.getString(R.string.local_search_found, 2L))
        waitFor("apple juice")
        click("apple pie recipe")
        // The hit's messages replace the panel, at the hit.
        ComposeFinder.waitFor("the hit in the timeline") { timelineShows("apple pie recipe") }
        waitGone(app.getString(R.string.local_search_found, 2L))

        // Back leads to the results, and from there out of the search to the latest messages.
        clickDescribed(text(R.string.back))
        waitFor(app.getString(R.string.local_search_found, 2L))
        clickDescribed(text(R.string.local_search_back))
        waitGone(text(R.string.local_search_hint))
        ComposeFinder.waitFor("the latest messages") { timelineShows("apple juice") }
    }

    @Test
    fun filtersByAttachmentKindSenderAndDates() {
        // One text message and three files, each file matched by exactly one kind filter.
        val (ann, chat, activity) = chatWithAnn(listOf("see the photo"), listOf("beach.png" to "image/png", "clip.mp4" to "video/mp4", "report.pdf" to "application/pdf"))
        waitFor("see the photo")
        openSearch()
        click(text(R.string.local_search_filter_photo))
        waitFor(app.getString(R.string.local_search_found, 1L))
        waitForHits("beach.png")
        click(text(R.string.local_search_filter_file))
        waitForHits("report.pdf")
        click(text(R.string.local_search_filter_video))
        waitForHits("clip.mp4")
        click(text(R.string.local_search_filter_all))
        // "p" matches the three file names and "see the photo", which makes 4.
        type("p", hint = text(R.string.local_search_hint))
        waitFor(app.getString(R.string.local_search_found, 4L))

        // Only my own messages: none. Clearing the sender finds Ann's again.
        val model = activity.conversationSearch
        // Filtering to this device as sender leaves nothing, since the peer sent every message.
        model.setSenderDevice(activity.deviceId)
        waitFor(text(R.string.local_search_empty))
        click(text(R.string.local_search_filter_sender))
        waitFor(app.getString(R.string.local_search_found, 4L))
        model.setSenderDevice(ann.device)
        waitFor(app.getString(R.string.local_search_found, 4L))

        // Yesterday holds nothing; today holds them all.
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        model.setDateRange(LocalSearchDateRange(today.minusDays(1), today.minusDays(1), zone))
        waitFor(text(R.string.local_search_empty))
        model.setDateRange(LocalSearchDateRange(today, today, zone))
        waitFor(app.getString(R.string.local_search_found, 4L))

        // A message arriving meanwhile changes the chat: the hit's window is refused as stale.
        ann.send(chat, "one more")
        // Waits until the app's data holds the new message, so the chat has moved past the state
        // the search ran on.
        ComposeFinder.waitFor("the new message synced") { activity.chats.conversation(chat).toString().contains("one more") }
        // Opening an older hit now asks for a window from the previous state.
        hits().first { it.text.toString() == "report.pdf" }.performClick()
        waitFor(text(R.string.local_search_changed))
        click(text(R.string.local_search_retry))
        waitFor(app.getString(R.string.local_search_found, 4L))
    }

    /** Pages of hits as the model reads them, numbered down from the cursor; a failure where [fail] says. */
    private class Pages(val perPage: Int, val pages: Int, var fail: ((Int) -> LocalSearchError?) = { null }) : LocalConversationSearchRepository {
        val begun = mutableListOf<String>()
        val served = mutableListOf<String>()
        val cancelled = mutableListOf<String>()
        var revision = 1L

        override fun begin(scope: LocalSearchScope, query: String): LocalSearchStart {
            begun += query
            // Handles are numbered by the count of begins, so they run h1, h2 and so on; every
            // scan starts at cursor "0" under the current revision.
            return LocalSearchStart("h${begun.size}", "0", revision, false)
        }

        override fun next(scope: LocalSearchScope, handle: String, cursor: String, limit: Int): LocalSearchPage {
            val index = cursor.toInt()
            served += "$handle:$index"
            // fail is checked after the call is recorded, so a failing page shows up in served but
            // yields no hits.
            fail(index)?.let { throw LocalSearchException(it) }
            val hits = List(if (index < pages) perPage else 0) { LocalSearchHit("e$index-$it", 0, "hit $index-$it") }
            // For pages = 12, index 11 is complete with a null cursor, while index 3 hands on
            // cursor "4".
            val complete = index + 1 >= pages
            return LocalSearchPage(handle, hits, if (complete) null else "${index + 1}", complete, 0, 0, revision, false)
        }

        override fun cancel(scope: LocalSearchScope, handle: String) { cancelled += handle }

        // The window only echoes the hit's id and revision with no messages, which is enough for
        // the model to deliver it.
        override fun window(scope: LocalSearchScope, eventId: String, revision: Long, handle: String) =
            LocalMessageWindow(JSONArray(), eventId, revision, false, false, null, null)
    }

    private val scope = LocalSearchScope("db", "device", "chat")

    /**
     * A fresh SavedStateHandle restores nothing, and open gives the model its fixed scope before
     * any query.
     */
    private fun model(pages: Pages) = LocalConversationSearchModel(SavedStateHandle(), pages).apply { open(scope, null) }

    @Test
    fun pagesWaitForMoreAndOnlyTheNewest500HitsStay() {
        val pages = Pages(perPage = 50, pages = 12)
        val model = model(pages)
        // Typing quickly begins one search, for the last text.
        model.setQuery("a")
        model.setQuery("ab")
        ComposeFinder.waitFor("the first page") { model.state.value.hits.size == 50 }
        // Idling a further 400 ms gives a delayed begin for "a" time to run, so the single entry
        // in begun shows it was dropped.
        ComposeFinder.idle(400)
        assertEquals(listOf("ab"), pages.begun)
        // Only page 0 is served until loadMore is called.
        assertEquals(listOf("h1:0"), pages.served)
        assertTrue(model.state.value.hasMore)

        // Each loadMore fetches one more page, and totalFound counts every hit served, so after
        // page n it equals n × 50.
        for (page in 2..12) {
            model.loadMore()
            ComposeFinder.waitFor("page $page") { model.state.value.totalFound == page * 50L }
        }
        val state = model.state.value
        // 12 × 50 = 600 hits are found but only 500 are kept; pages 0 and 1, the oldest 100, are
        // evicted, so e2-0 comes first.
        assertEquals(500, state.hits.size)
        assertTrue(state.evicted)
        assertEquals("e2-0", state.hits.first().eventId)
        assertFalse(state.hasMore)
        assertEquals(ConversationSearchPhase.RESULTS, state.phase)

        // Opening a hit delivers its window once.
        model.openHit(state.hits.last())
        ComposeFinder.waitFor("the window") { model.state.value.window != null }
        // The last kept hit is e11-49, the 50th hit of page 11.
        assertEquals("e11-49", model.state.value.selectedId)
        // Consuming with the window's own token clears it, so the window is delivered only once.
        model.consumeWindow(model.state.value.window!!.token)
        assertNull(model.state.value.window)
    }

    @Test
    fun emptyPagesGoOnAloneAndFailuresOfferARetry() {
        // Pages without hits continue without loadMore, and a scan without hits ends empty.
        val empty = Pages(perPage = 0, pages = 3)
        val quiet = model(empty)
        quiet.setQuery("nothing")
        ComposeFinder.waitFor("empty") { quiet.state.value.phase == ConversationSearchPhase.EMPTY }
        // With pages = 3 and no hits, next ran for cursors 0, 1 and 2 without any loadMore.
        assertEquals(3, empty.served.size)

        // A failing page ends the search with its error; retry runs it again.
        val pages = Pages(perPage = 5, pages = 2, fail = { if (it == 1) LocalSearchError.BUSY else null })
        val model = model(pages)
        model.setQuery("x")
        ComposeFinder.waitFor("the first page") { model.state.value.hits.size == 5 }
        // loadMore asks for page 1, which throws BUSY.
        model.loadMore()
        ComposeFinder.waitFor("the failure") { model.state.value.phase == ConversationSearchPhase.ERROR }
        assertEquals(LocalSearchError.BUSY, model.state.value.error)
        assertFalse(model.state.value.hasMore)
        ComposeFinder.waitFor("the failed search's handle cancelled") { "h1" in pages.cancelled }
        pages.fail = { null }
        model.retry()
        ComposeFinder.waitFor("the retried search") { model.state.value.hits.size == 5 && model.state.value.error == null }

        // A page of another revision drops the hits shown.
        pages.revision = 2
        model.loadMore()
        ComposeFinder.waitFor("stale") { model.state.value.error == LocalSearchError.STALE_REVISION }
        assertTrue(model.state.value.hits.isEmpty())
        assertEquals(ConversationSearchPhase.ERROR, model.state.value.phase)
    }
}
