/*
 * Checks replies and quotes in a chat with Ann, from the UI down to what Ann's device receives.
 * openChatWithAnn has Ann send the given messages, starts the app and opens the chat. send types
 * into the composer and taps send, and annMessage reads Ann's copy for its reply fields. The quote
 * test drives the text view's selection callback directly, with a throwaway menu and FakeMode.
 * quoteSelectionRules checks ReplyQuoteSelection's ordering, clamping, JSON form and resolve on
 * their own.
 */
package com.belmeza.messenger

import android.os.SystemClock
import android.text.Selection
import android.text.Spannable
import android.view.MotionEvent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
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
import com.belmeza.messenger.ui.chat.ReplyQuoteSelection
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** Issue 13's replies and quotes, from the app's start, with Ann's device on the same server file. */
@RunWith(AppHostRunner::class)
class ChatReplyTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun text(id: Int) = app.getString(id)

    private fun openChatWithAnn(vararg messages: String): Triple<Peer, String, MainActivity> {
        val me = signIn()
        val ann = Peer("Ann")
        val chat = ann.direct(me)
        messages.forEach { ann.send(chat, it) }
        val activity = start()
        // Once the last message shows in the list, every earlier one has been received too.
        waitFor(messages.last())
        click("Ann")
        ComposeFinder.waitFor("the chat") { ViewFinder.views().any { it.id == R.id.chat_composer && it.isShown } }
        return Triple(ann, chat, activity)
    }

    private fun annMessage(ann: Peer, chat: String, body: String): JSONObject =
        ann.messages(chat).first { it.getString("body") == body }

    private fun send(value: String) {
        type(value, id = R.id.chat_composer)
        clickDescribed(text(R.string.send))
    }

    @Test
    fun repliesBySwipeOrActionAndOpensTheOriginal() {
        val (ann, chat, activity) = openChatWithAnn("where shall we meet?", "and when?")
        // A swipe to the left replies; cancel clears it.
        val timeline = ViewFinder.views().filterIsInstance<RecyclerView>().first { it.id == R.id.chat_message_scroll && it.isShown }
        val row = find("and when?")!!
        val at = IntArray(2).also(row::getLocationInWindow)
        val origin = IntArray(2).also(timeline::getLocationInWindow)
        // The row's centre in the timeline's coordinates: the row's window y minus the timeline's,
        // plus half the row's height.
        val y = (at[1] - origin[1] + row.height / 2).toFloat()
        val x = timeline.width * 0.8f
        val now = SystemClock.uptimeMillis()
        // A drag from 80% of the width, 40 px and then 300 px to the left, all at one timestamp,
        // is taken as a swipe to reply to that row.
        listOf(MotionEvent.ACTION_DOWN to x, MotionEvent.ACTION_MOVE to x - 40, MotionEvent.ACTION_MOVE to x - 300, MotionEvent.ACTION_UP to x - 300)
            .forEach { (action, ex) -> timeline.dispatchTouchEvent(MotionEvent.obtain(now, now, action, ex, y, 0)) }
        ComposeFinder.idle()
        waitFor(text(R.string.replying_to_message))
        clickDescribed(text(R.string.cancel_reply))
        waitGone(text(R.string.replying_to_message))

        longClick("where shall we meet?")
        click(text(R.string.reply))
        waitFor(text(R.string.replying_to_message))
        send("at noon")
        waitGone(text(R.string.replying_to_message))
        ComposeFinder.waitFor("Ann receiving the reply") { "at noon" in ann.bodies(chat) }
        val reply = annMessage(ann, chat, "at noon")
        // The reply carries the original's text as its preview and the original's id as its
        // target.
        assertEquals("where shall we meet?", reply.getString("reply_preview"))
        assertEquals(annMessage(ann, chat, "where shall we meet?").getString("id"), reply.getString("reply_target_id"))

        clickDescribed(text(R.string.open_replied_message))
        // Opening an original that still exists shows no toast.
        assertNull(ShadowToast.getLatestToast())
        // Once Ann deletes the original, the preview says it is gone.
        check(JSONObject(NativeBridge.deleteMessage(ann.path, ann.token, ann.device, "00", chat, reply.getString("reply_target_id"))).getBoolean("ok"))
        // The sync brings Ann's deletion to this device.
        activity.requestSync()
        waitFor(text(R.string.message_deleted))
        clickDescribed(text(R.string.open_replied_message))
        assertEquals(text(R.string.reply_original_unavailable), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun quotesSelectedTextAndRefusesAnOverlongQuote() {
        val long = "x".repeat(ReplyQuoteSelection.MAX_LENGTH + 1)
        val (ann, chat) = openChatWithAnn(long, "lunch at the harbour cafe")
        val body = find("lunch at the harbour cafe")!!
        // The PopupMenu only lends a real Menu for the selection callback to fill.
        val menu = android.widget.PopupMenu(body.context, body).menu

        fun quote(view: TextView, start: Int, end: Int) {
            Selection.setSelection(view.text as Spannable, start, end)
            // The selection menu, as the text view's floating toolbar shows it.
            val callback = view.customSelectionActionModeCallback
            menu.clear()
            // Calls the callback the way the floating toolbar would: create, prepare, then the
            // item click, with FakeMode as the action mode.
            callback.onCreateActionMode(FakeMode, menu)
            callback.onPrepareActionMode(FakeMode, menu)
            assertTrue(menu.findItem(R.id.reply_quote_selection).isEnabled)
            callback.onActionItemClicked(FakeMode, menu.findItem(R.id.reply_quote_selection))
            ComposeFinder.idle()
        }
        quote(find(long)!!, 0, long.length)
        // Selecting the whole overlong text gives the limit toast and no reply bar.
        assertEquals(text(R.string.reply_quote_limit), ShadowToast.getTextOfLatestToast())
        assertTrue(find(text(R.string.replying_to_message)) == null)

        // In lunch at the harbour cafe, offsets 9 to 19 cover the harbou, which cuts the last
        // word; that exact text becomes the preview.
        quote(body, 9, 19)
        waitFor(text(R.string.replying_to_message))
        waitFor("the harbou")
        send("sounds good")
        ComposeFinder.waitFor("Ann receiving the quoted reply") { "sounds good" in ann.bodies(chat) }
        assertEquals("the harbou", annMessage(ann, chat, "sounds good").getString("reply_preview"))
    }

    @Test
    fun aDraftReplyToAMessageDeletedMeanwhileDropsItsPreviewAndStillSends() {
        val (ann, chat, activity) = openChatWithAnn("are you coming?")
        longClick("are you coming?")
        click(text(R.string.reply))
        type("yes", id = R.id.chat_composer)
        val target = annMessage(ann, chat, "are you coming?").getString("id")
        // Ann deletes the original while my reply is still a draft.
        check(JSONObject(NativeBridge.deleteMessage(ann.path, ann.token, ann.device, "00", chat, target)).getBoolean("ok"))
        activity.requestSync()
        waitFor(text(R.string.reply_original_unavailable))
        clickDescribed(text(R.string.send))
        ComposeFinder.waitFor("Ann receiving the reply") { "yes" in ann.bodies(chat) }
        val reply = annMessage(ann, chat, "yes")
        assertEquals(target, reply.getString("reply_target_id"))
        // The sent reply still names its target but carries no preview.
        assertTrue(!reply.has("reply_preview"))
    }

    @Test
    fun quoteSelectionRules() {
        val body = "hello world"
        // Offsets given backwards are swapped, so 11 and 6 select world.
        assertEquals(ReplyQuoteSelection(6, 11, "world"), ReplyQuoteSelection.select(body, 11, 6))
        assertNull(ReplyQuoteSelection.select(body, 3, 3))
        // Offsets out of range are clamped to the body: -1 to 0 and 40 to 11.
        assertEquals(ReplyQuoteSelection(0, 11, body), ReplyQuoteSelection.select(body, -1, 40))
        val quote = ReplyQuoteSelection.select(body, 0, 5)!!
        assertEquals(quote, ReplyQuoteSelection.fromJson(quote.toJson()))
        // resolve checks the quote at its offsets in a new body. hello there still starts with
        // hello, help is too short, and jello world differs there.
        assertEquals("hello", quote.resolve("hello there"))
        assertNull(quote.resolve("help"))
        assertNull(quote.resolve("jello world"))
        // An empty range, a text whose length differs from its range, and missing fields are each
        // rejected when read from JSON.
        for (corrupt in listOf("{\"start\":3,\"end\":3,\"text\":\"\"}", "{\"start\":0,\"end\":4,\"text\":\"abc\"}", "{}")) {
            assertTrue(runCatching { ReplyQuoteSelection.fromJson(corrupt) }.isFailure)
        }
    }

    /**
     * A no-op ActionMode, there only so the selection callback has one to receive.
     */
    private object FakeMode : android.view.ActionMode() {
        override fun setTitle(title: CharSequence?) = Unit
        override fun setTitle(resId: Int) = Unit
        override fun setSubtitle(subtitle: CharSequence?) = Unit
        override fun setSubtitle(resId: Int) = Unit
        override fun setCustomView(view: android.view.View?) = Unit
        override fun invalidate() = Unit
        override fun finish() = Unit
        override fun getMenu(): android.view.Menu? = null
        override fun getTitle(): CharSequence? = null
        override fun getSubtitle(): CharSequence? = null
        override fun getCustomView(): android.view.View? = null
        override fun getMenuInflater(): android.view.MenuInflater? = null
    }
}
