/*
 * Tests rich messages end to end, plus the rules of RichEditorDraftStore and RichMessageContent. A
 * peer enqueues rich content in its own database, and the app must mask its spoiler and open its
 * link only after a confirmation. The app's editor styles text, previews it and sends it, and the
 * peer's copy is parsed back. An edit that goes stale offers to continue with the typed text. Pure
 * tests then cover parsing limits, nesting, blocks and how edits remap ranges.
 */
package com.belmeza.messenger

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import com.belmeza.messenger.Accounts.Peer
import com.belmeza.messenger.Accounts.signIn
import com.belmeza.messenger.Accounts.start
import com.belmeza.messenger.ViewFinder.click
import com.belmeza.messenger.ViewFinder.clickDescribed
import com.belmeza.messenger.ViewFinder.waitFor
import com.belmeza.messenger.ui.chat.MessageItemView
import com.belmeza.messenger.ui.richtext.RichEditorDraft
import com.belmeza.messenger.ui.richtext.RichEditorDraftStore
import com.belmeza.messenger.ui.richtext.RichEditorScope
import com.belmeza.messenger.ui.richtext.RichMessageContent
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Issue 17's rich messages from the app's start, with Ann's device on the same server file. */
@RunWith(AppHostRunner::class)
class RichMessageTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun text(id: Int) = app.getString(id)
    /**
     * The app's own database; the native calls and the draft scope both take this path.
     */
    private val dbPath get() = File(app.filesDir, "client.sqlite3").absolutePath

    /** The rich editor's text field, once its stored draft has loaded. */
    private fun editorField(): EditText {
        // The editor is ready once a style spinner shows and the last field is enabled, that is,
        // once the stored draft has loaded.
        ComposeFinder.waitFor("the rich editor") { ViewFinder.views().any { it is Spinner && it.isShown } && ViewFinder.lastField().isEnabled }
        return ViewFinder.lastField()
    }

    /**
     * Selects the range, picks a style by its spinner position and applies it. In the send test,
     * positions 0 and 6 produce the bold and link entities found on the peer's side.
     */
    private fun applyStyle(field: EditText, start: Int, end: Int, kind: Int) {
        field.setSelection(start, end)
        ViewFinder.views().filterIsInstance<Spinner>().last().setSelection(kind)
        click(text(R.string.rich_apply))
    }

    /** Ann's copy of her conversation's last message. */
    private fun lastOf(ann: Peer, chat: String): JSONObject =
        ann.messages(chat).last()

    @Test
    fun aRichMessageFromTheSheetReachesAnnAndHersRendersWithSpoilerAndConfirmedLink() {
        val me = signIn()
        val ann = Peer("Ann")
        val chat = ann.direct(me)
        // Entity ends are exclusive. In this text, 12 to 18 covers the word secret and 28 to 31
        // covers map, which the masked text below hides as six bullets.
        val plan = RichMessageContent("The plan is secret, see the map")
            .withEntity("spoiler", 12, 18).withEntity("link", 28, 31, "https://example.org/map")
        // Enqueued on the peer's database; it reaches this device through sync.
        val sent = JSONObject(NativeBridge.enqueueRichMessage(ann.path, ann.device, chat, UUID.randomUUID().toString(), plan.json()))
        assertTrue(sent.toString(), sent.getBoolean("ok"))
        val activity = start()
        click("Ann")
        // Ann's rich message: the spoiler masked until tapped, the link behind a confirmation.
        waitFor("The plan is ••••••, see the map")
        click(text(R.string.rich_reveal_spoiler))
        waitFor("The plan is secret, see the map")
        // Drains any earlier started activities, so the next checks see only what the link opens.
        generateSequence { shadowOf(activity).nextStartedActivity }.count()
        click(app.getString(R.string.markdown_open_link, "https://example.org/map"))
        waitFor(text(R.string.markdown_link_confirmation))
        // Nothing may open before the confirmation is accepted.
        assertNull(shadowOf(activity).peekNextStartedActivity())
        click(text(R.string.markdown_open))
        ComposeFinder.waitFor("the browser") { shadowOf(activity).peekNextStartedActivity() != null }
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://example.org/map", browser.dataString)

        // My rich message from the chat's attach sheet: bold and a link, previewed, then sent.
        clickDescribed(text(R.string.attach_file))
        click(text(R.string.rich_editor))
        val field = editorField()
        field.setText("Read the guide")
        // In the text Read the guide, 0 to 4 is Read and 9 to 14 is guide. The link also needs a
        // URL, typed into its field before applying again.
        applyStyle(field, 0, 4, 0)
        applyStyle(field, 9, 14, 6)
        ViewFinder.field(hint = text(R.string.rich_url)).setText("https://example.org/guide")
        click(text(R.string.rich_apply))
        waitFor(text(R.string.rich_applied))
        click(text(R.string.rich_preview))
        waitFor(app.getString(R.string.markdown_open_link, "https://example.org/guide"))
        click(text(R.string.close))
        click(text(R.string.send))
        ViewFinder.waitGone(text(R.string.rich_preview))
        // Polls the peer's copy until it is rich text, then parses its content.
        ComposeFinder.waitFor("Ann receiving it") { lastOf(ann, chat).optString("content_kind") == "rich_text" }
        val received = RichMessageContent.parse(lastOf(ann, chat).getJSONObject("rich_content").toString())
        assertEquals("Read the guide", received.text)
        val entities = (0 until received.entities.length()).map { received.entities.getJSONObject(it) }
        assertEquals(listOf("bold", "link"), entities.map { it.getString("kind") })
        assertEquals("https://example.org/guide", entities[1].getString("url"))
        // The sent draft is no longer kept.
        assertNull(RichEditorDraftStore(app).read(RichEditorScope(dbPath, me, chat)))
    }

    @Test
    fun aRefusedEditOffersToContinueWithTheLatestRevision() {
        val me = signIn()
        val ann = Peer("Ann")
        val chat = ann.direct(me)
        ann.send(chat, "hi")
        val activity = start()
        click("Ann")
        waitFor("hi")
        val id = UUID.randomUUID().toString()
        // The message is enqueued with a known id so the edits below can target it; requestSync
        // makes it appear in the chat.
        val first = JSONObject(NativeBridge.enqueueRichMessage(dbPath, me, chat, id, RichMessageContent("Draft one").json()))
        assertTrue(first.toString(), first.getBoolean("ok"))
        activity.requestSync()
        waitFor("Draft one")
        // Climbs from the text view to its MessageItemView, whose long click opens the message
        // menu.
        generateSequence(ViewFinder.find("Draft one") as View) { it.parent as? View }.first { it is MessageItemView }.performLongClick()
        click(text(R.string.edit_message))
        val field = editorField()
        assertEquals("Draft one", field.text.toString())
        // Meanwhile another device of mine edits the same message.
        val elsewhere = NativeBridge.enqueueRichEdit(dbPath, me, chat, id, UUID.randomUUID().toString(), RichMessageContent("Draft two").json(), "0")
        assertTrue(elsewhere, JSONObject(elsewhere).getBoolean("ok"))
        field.setText("Draft three")
        click(text(R.string.send))
        waitFor(text(R.string.rich_edit_conflict))
        // Continuing keeps the typed text, and the second send goes through with the latest
        // revision.
        click(text(R.string.rich_continue_editing))
        assertEquals("Draft three", editorField().text.toString())
        click(text(R.string.send))
        ComposeFinder.waitFor("Ann seeing my edit") { lastOf(ann, chat).getString("body") == "Draft three" }
        assertTrue(lastOf(ann, chat).getBoolean("edited"))
    }

    @Test
    fun theDraftStoreKeepsOneValidDraftPerScopeUntilCleared() {
        val store = RichEditorDraftStore(app)
        // The edit scope adds a message id, so its draft is kept apart from the chat's draft.
        val scope = RichEditorScope("/data/a.db", "device", "chat")
        val edit = RichEditorScope("/data/a.db", "device", "chat", "message")
        val content = RichMessageContent("hello world").withEntity("bold", 0, 5)
        store.write(scope, RichEditorDraft(content, selectionStart = 2, selectionEnd = 5, attempted = true))
        val kept = store.read(scope)!!
        assertEquals(content.json(), kept.content.json())
        assertEquals(listOf(2, 5), listOf(kept.selectionStart, kept.selectionEnd))
        assertTrue(kept.attempted)
        assertNull(kept.revision)
        // An edit of a message is a draft of its own; one that breaks the content rules is never stored.
        assertNull(store.read(edit))
        // 4097 characters break the size rule, so write throws and nothing is stored.
        assertTrue(runCatching { store.write(edit, RichEditorDraft(RichMessageContent("x".repeat(4097)))) }.isFailure)
        assertNull(store.read(edit))
        store.clear(scope)
        assertNull(store.read(scope))
        // A stored selection past the text is clamped to it; another version is refused.
        val raw = JSONObject(RichEditorDraft(content, revision = "3").encode()).put("start", 99)
        assertEquals(11, RichEditorDraft.decode(raw.toString()).selectionStart)
        assertEquals("3", RichEditorDraft.decode(raw.toString()).revision)
        assertTrue(runCatching { RichEditorDraft.decode(raw.put("version", 2).toString()) }.isFailure)
    }

    /**
     * Builds version 1 content JSON from raw text, entity and block arrays, bypassing the
     * builder's checks.
     */
    private fun message(text: String, entities: String = "[]", blocks: String = "[]") =
        JSONObject().put("version", 1).put("text", text).put("entities", JSONArray(entities)).put("blocks", JSONArray(blocks)).toString()

    private fun refused(raw: String) = runCatching { RichMessageContent.parse(raw) }.isFailure

    /**
     * A block with a fresh id, UTF-16 offset and length, plus any extra fields appended raw.
     */
    private fun block(kind: String, start: Int, length: Int, extra: String = "") =
        """{"id":"${UUID.randomUUID()}","kind":"$kind","offset_utf16":$start,"length_utf16":$length$extra}"""

    @Test
    fun parsingRefusesWhatTheContentRulesForbid() {
        // Limits count UTF-8 bytes: 2049 two-byte letters are too many, 2048 are not.
        assertTrue(refused(message("é".repeat(2049))))
        // 2048 two-byte letters are 4096 bytes and pass; 2049 are 4098 bytes and are refused.
        RichMessageContent.parse(message("é".repeat(2048)))
        assertTrue(refused(JSONObject(message("hi")).put("version", 2).toString()))
        assertTrue(refused(message("  ")))
        assertEquals("", RichMessageContent.parse(message(""), allowEmpty = true).text)
        // Overlapping entities must nest, and a link never overlaps a code span.
        val bold = """{"kind":"bold","offset_utf16":0,"length_utf16":5}"""
        // Bold 0 to 5 and italic 3 to 8 cross, which is refused; italic 1 to 3 sits inside the
        // bold and passes.
        assertTrue(refused(message("abcdefgh", """[$bold,{"kind":"italic","offset_utf16":3,"length_utf16":5}]""")))
        RichMessageContent.parse(message("abcdefgh", """[$bold,{"kind":"italic","offset_utf16":1,"length_utf16":2}]"""))
        assertTrue(refused(message("abcdefgh", """[{"kind":"link","offset_utf16":0,"length_utf16":5,"url":"https://a.org"},{"kind":"code","offset_utf16":1,"length_utf16":2}]""")))
        // A link whose URL uses the javascript scheme is refused.
        assertTrue(refused(message("abcdefgh", """[{"kind":"link","offset_utf16":0,"length_utf16":5,"url":"javascript:alert(1)"}]""")))
        // No range splits a surrogate pair.
        assertTrue(refused(message("a\uD83D\uDE00b", """[{"kind":"bold","offset_utf16":0,"length_utf16":2}]""")))
        // Blocks: a list deepens one level at a time; only whitespace may follow the last block.
        val item = { depth: Int, start: Int -> block("list_item", start, 2, ""","depth":$depth,"index":1,"ordered":false""") }
        // In ab newline cd, the second line starts at 3. Jumping from depth 0 to 2 is refused;
        // going to depth 1 passes.
        assertTrue(refused(message("ab\ncd", blocks = "[${item(0, 0)},${item(2, 3)}]")))
        RichMessageContent.parse(message("ab\ncd", blocks = "[${item(0, 0)},${item(1, 3)}]"))
        // A paragraph over ab leaves cd after it, which is refused; trailing spaces alone are
        // allowed.
        assertTrue(refused(message("ab cd", blocks = "[${block("paragraph", 0, 2)}]")))
        RichMessageContent.parse(message("ab  ", blocks = "[${block("paragraph", 0, 2)}]"))
        // What json() writes parses back to the same content.
        val content = RichMessageContent("ab\ncd").withBlock("heading", 3, 4).withEntity("underline", 0, 2)
        assertEquals(content.json(), RichMessageContent.parse(content.json()).json())
    }

    @Test
    fun editsKeepBlocksOnWholeLinesAndFollowTheText() {
        // A block widens to whole lines; the text before it becomes a paragraph.
        val heading = RichMessageContent("ab\ncd").withBlock("heading", 3, 4)
        val blocks = (0 until heading.blocks.length()).map { heading.blocks.getJSONObject(it) }
        // The heading on 3 to 4 widens to its whole line, offset 3 with length 2. The line before
        // it becomes a paragraph at 0 with length 3, which includes the newline.
        assertEquals(listOf("paragraph" to 0, "heading" to 3), blocks.map { it.getString("kind") to it.getInt("offset_utf16") })
        assertEquals(listOf(3, 2), blocks.map { it.getInt("length_utf16") })
        // Text appended to a block that ends the message extends it; entities move with their text.
        val quote = RichMessageContent("Hi").withBlock("quote", 0, 2).withText("Hi there")
        // Hi there is 8 long, so the quote that ended the message now covers 8.
        assertEquals(8, quote.blocks.getJSONObject(0).getInt("length_utf16"))
        val bold = RichMessageContent("Hi there").withEntity("bold", 3, 8).withText("Oh, Hi there")
        // The bold on there starts at 3; the 4-character prefix moves it to 7.
        assertEquals(7, bold.entities.getJSONObject(0).getInt("offset_utf16"))
        // A table's cells are not remapped, so its text can't be edited.
        val table = RichMessageContent.parse(message("a b", blocks = "[" + block("table", 0, 3,
            ""","rows":[[{"offset_utf16":0,"length_utf16":1},{"offset_utf16":2,"length_utf16":1}]]""") + "]"))
        // Editing the text of content that holds a table throws rather than leaving its cells
        // stale.
        assertTrue(runCatching { table.withText("a c") }.isFailure)
    }
}
