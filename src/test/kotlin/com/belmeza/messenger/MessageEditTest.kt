/*
 * Checks the editing of a sent message, both through the running app and through the edit model on
 * fakes. The app tests sign in, have a peer open a direct chat and greet, send my own message,
 * then edit it from its long-press menu. One of them changes the same message behind the app's
 * back on the same client database. It then checks that the restarted app keeps my draft and asks
 * for a review first. The model test drives begin, review, accept and submit against in-memory
 * storage and a slow fake server whose log counts submissions. The last test traces caption entity
 * ranges across a text change.
 */
package com.belmeza.messenger

import android.view.View
import com.belmeza.messenger.Accounts.Peer
import com.belmeza.messenger.Accounts.signIn
import com.belmeza.messenger.Accounts.start
import com.belmeza.messenger.ViewFinder.click
import com.belmeza.messenger.ViewFinder.clickDescribed
import com.belmeza.messenger.ViewFinder.longClick
import com.belmeza.messenger.ViewFinder.type
import com.belmeza.messenger.ViewFinder.waitFor
import com.belmeza.messenger.data.SessionCredentials
import com.belmeza.messenger.data.SessionStore
import com.belmeza.messenger.ui.chat.CaptionEntities
import com.belmeza.messenger.ui.chat.MessageEditDraft
import com.belmeza.messenger.ui.chat.MessageEditError
import com.belmeza.messenger.ui.chat.MessageEditModel
import com.belmeza.messenger.ui.chat.MessageEditOriginal
import com.belmeza.messenger.ui.chat.MessageEditPhase
import com.belmeza.messenger.ui.chat.MessageEditRepository
import com.belmeza.messenger.ui.chat.MessageEditScope
import com.belmeza.messenger.ui.chat.MessageEditStorage
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** Issue 13's edit of a sent message, from the app's start, with Ann's device on the same server file. */
@RunWith(AppHostRunner::class)
class MessageEditTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun text(id: Int) = app.getString(id)
    /**
     * The inline editor's field, looked up by id. The lookup fails while the editor isn't shown.
     */
    private fun editor() = ViewFinder.field(id = R.id.inline_edit_input)

    /** My direct chat with Ann opened afresh, after I sent [mine]; Ann, the chat and my message's id. */
    private fun sentToAnn(mine: String): Triple<Peer, String, String> {
        val me = signIn()
        val ann = Peer("Ann")
        val chat = ann.direct(me)
        // The peer's greeting makes the chat appear in the list before it is opened.
        ann.send(chat, "hi")
        val activity = start()
        waitFor("hi")
        click("Ann")
        type(mine, id = R.id.chat_composer)
        clickDescribed(text(R.string.send))
        ComposeFinder.waitFor("Ann receiving it") { mine in ann.bodies(chat) }
        // The message id comes from the peer's copy, found by its exact body.
        val id = message(ann, chat, mine).getString("id")
        // Only a sent message (no longer the queue's local row) can be edited.
        ComposeFinder.waitFor("the sent message in the chat") { activity.chats.conversation(chat)?.optJSONArray("messages").toString().contains("\"$id\"") }
        // ...and its row shown anew as the sent message: the queue's local row offers no edit.
        ComposeFinder.waitFor("the edit action on the shown message") {
            // Climbs from the view showing the text through its View parents. The wait ends when
            // any of them lists the edit action among its accessibility actions.
            ViewFinder.find(mine)?.let { shown -> generateSequence(shown as View) { it.parent as? View }.any { row -> row.createAccessibilityNodeInfo().actionList.any { it.label == text(R.string.edit_message) } } } == true
        }
        return Triple(ann, chat, id)
    }

    /**
     * first() throws when no message has exactly this body.
     */
    private fun message(ann: Peer, chat: String, body: String): JSONObject =
        ann.messages(chat).first { it.getString("body") == body }

    private fun startEditing(body: String) {
        longClick(body)
        click(text(R.string.edit_message))
        // A failed field lookup counts as not ready. The wait ends once the editor holds the
        // original body.
        ComposeFinder.waitFor("the editor") { runCatching { editor().text.toString() == body }.getOrDefault(false) }
    }

    @Test
    fun editsASentMessageAndRefusesAnEmptyText() {
        val (ann, chat) = sentToAnn("see you at 5")
        startEditing("see you at 5")
        // Whitespace-only text is refused with the invalid-text message, and the editor stays open
        // for the next try.
        editor().setText("  ")
        click(text(R.string.save))
        waitFor(text(R.string.message_edit_invalid_text))

        editor().setText("see you at 6")
        click(text(R.string.save))
        ComposeFinder.waitFor("Ann seeing the edit") { "see you at 6" in ann.bodies(chat) }
        assertTrue(message(ann, chat, "see you at 6").getBoolean("edited"))
        ComposeFinder.waitFor("the edited mark") { ViewFinder.shownTexts().any { it.startsWith("edited ") } }
        waitFor("see you at 6")
        ComposeFinder.waitFor("the composer back") { ViewFinder.views().any { it.id == R.id.chat_composer && it.isShown } }
    }

    @Test
    fun theDraftSurvivesARestartAndAnEditMadeElsewhereIsReviewedFirst() {
        val (ann, chat, id) = sentToAnn("meet at 7")
        startEditing("meet at 7")
        editor().setText("meet at 8")
        // Lets the draft be stored before the message changes elsewhere.
        ComposeFinder.idle()
        // Meanwhile another device of mine edits the same message.
        val session = SessionStore(SecureStore(app)).load()!!
        // Edits the message straight through the native bridge on the same client database file,
        // with this session's token and device. The JSON reply becomes the assertion's message if
        // the edit isn't accepted.
        val elsewhere = JSONObject(NativeBridge.editTextConditionally(java.io.File(app.filesDir, "client.sqlite3").absolutePath, session.accessToken, session.deviceId, "00", chat, id, "meet at 9", UUID.randomUUID().toString(), "0"))
        assertTrue(elsewhere.toString(), elsewhere.getBoolean("accepted"))

        // A fresh activity reads the stored draft and the changed message.
        start()
        waitFor("hi")
        click("Ann")
        waitFor(text(R.string.message_edit_use_reviewed))
        ViewFinder.shownTexts().any { it.contains(text(R.string.message_edit_conflict)) && it.contains("meet at 9") }.let(::assertTrue)
        // The conflict leaves my draft's text in place.
        assertEquals("meet at 8", editor().text.toString())
        click(text(R.string.message_edit_use_reviewed))
        click(text(R.string.save))
        ComposeFinder.waitFor("Ann seeing my edit") { "meet at 8" in ann.bodies(chat) }
    }

    private class Memory : MessageEditStorage {
        /**
         * Keyed by event id alone; the scope is ignored.
         */
        val drafts = mutableMapOf<String, MessageEditDraft>()
        override fun read(scope: MessageEditScope, eventId: String) = drafts[eventId]
        override fun write(scope: MessageEditScope, draft: MessageEditDraft) { drafts[draft.eventId] = draft }
        override fun remove(scope: MessageEditScope, eventId: String) { drafts.remove(eventId) }
    }

    private class Server(var text: String, var revision: String) : MessageEditRepository {
        val submitted = mutableListOf<MessageEditDraft>()
        override fun load(scope: MessageEditScope, eventId: String) = text
        override fun loadVersioned(scope: MessageEditScope, eventId: String) = MessageEditOriginal(text, revision)
        override fun submit(scope: MessageEditScope, draft: MessageEditDraft, credentials: SessionCredentials) {
            // The 100 ms delay keeps a submission in flight while further submit calls arrive.
            Thread.sleep(100)
            submitted += draft
        }
    }

    @Test
    fun editModelReportsAConflictAndSubmitsAnOperationOnce() {
        val scope = MessageEditScope("db", "me", "chat")
        val storage = Memory()
        // The draft is based on revision "1" while the server is at "2", so begin finds the
        // message changed since the draft.
        storage.drafts["e1"] = MessageEditDraft("e1", "my words", 0, 0, UUID.randomUUID().toString(), baseRevision = "1")
        val server = Server("their words", "2")
        val model = MessageEditModel(app, storage, server)
        model.begin(scope, "e1")
        ComposeFinder.waitFor("the conflict") { model.state.value.error == MessageEditError.EDIT_CONFLICT }
        assertEquals("their words", model.state.value.latestOriginal)
        assertEquals("my words", model.state.value.text)
        // Typing while the review reloads is not taken, as the reload puts back the draft it read.
        model.reviewConflict()
        model.editText("my newer words", 0, 0)
        // Typing during the review's reload is dropped.
        assertEquals("my words", model.state.value.text)
        ComposeFinder.waitFor("the review") { model.state.value.phase != MessageEditPhase.LOADING }
        assertEquals("my words", storage.drafts["e1"]!!.text)
        val before = storage.drafts["e1"]!!.operationId
        model.acceptReviewedRevision()
        ComposeFinder.waitFor("the reviewed base stored") { storage.drafts["e1"]?.baseRevision == "2" }
        // Accepting the reviewed revision also gives the draft a new operation id.
        assertNotEquals(before, storage.drafts["e1"]!!.operationId)

        val me = SessionCredentials("token", "me", "00", "Me")
        model.submit(me)
        // A second call arrives while the first is still in flight.
        model.submit(me)
        ComposeFinder.waitFor("saved") { model.state.value.phase == MessageEditPhase.SAVED }
        model.submit(me)
        ComposeFinder.idle()
        // Of three submit calls, one during the first's flight and one after saving, only one
        // reached the server.
        assertEquals(1, server.submitted.size)
        assertTrue(server.submitted.single().attempted)
        // A saved draft is removed from storage.
        assertTrue("e1" !in storage.drafts)
        // A draft of another account is refused before anything is sent.
        model.acknowledgeSaved()
        // e2 has no stored draft, so editing starts from the server's text.
        model.begin(scope, "e2")
        ComposeFinder.waitFor("editing") { model.state.value.phase == MessageEditPhase.EDITING }
        model.submit(me.copy(deviceId = "other"))
        // Checked at once, with no wait. Credentials that differ only in device id are refused
        // before anything is sent.
        assertEquals(MessageEditError.ACCOUNT_MISMATCH, model.state.value.error)
    }

    @Test
    fun captionEntitiesFollowTheEdit() {
        fun entity(offset: Int, length: Int) = JSONObject().put("offset_utf16", offset).put("length_utf16", length).put("kind", "bold")
        val raw = JSONArray(listOf(entity(0, 2), entity(3, 2), entity(1, 3))).toString()
        fun spans(value: String) = JSONArray(value).let { list -> (0 until list.length()).map { list.getJSONObject(it).let { e -> e.getInt("offset_utf16") to e.getInt("length_utf16") } } }
        // Before the edit: kept; after it: shifted; around it: stretched.
        assertEquals(listOf(0 to 2, 7 to 2, 1 to 7), spans(CaptionEntities.remap("ab cd", "ab xyz cd", raw)))
        // One that only partly overlaps a replaced range is dropped.
        assertEquals(listOf(0 to 4), spans(CaptionEntities.remap("abcd", "aXYd", JSONArray(listOf(entity(2, 2), entity(0, 4))).toString())))
        // Entities that split a surrogate pair or leave the text are refused.
        assertTrue(runCatching { CaptionEntities.remap("a\uD83D\uDE00", "b\uD83D\uDE00", JSONArray(listOf(entity(0, 2))).toString()) }.isFailure)
        // Offset 2 plus length 5 reaches past the three-unit text.
        assertTrue(runCatching { CaptionEntities.remap("abc", "abd", JSONArray(listOf(entity(2, 5))).toString()) }.isFailure)
    }
}
