/*
 * Checks that ChatDraftStore keeps a draft across store instances and reads a legacy envelope,
 * holding both replyPreview and replyQuote, in favour of the quote. The legacy envelope is written
 * straight into SecureStore under the store's own key, then read back through a fresh store.
 * Reading it also rewrites the stored envelope without the legacy field.
 */
package com.belmeza.messenger.ui.chat

import com.belmeza.messenger.AppHostRunner
import com.belmeza.messenger.SecureStore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppHostRunner::class)
class ChatDraftStoreTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aDraftOutlivesItsStoreAndAQuoteOutranksTheLegacyPreview() {
        // A draft written by one store and read by a new store for the same "dev-a" must compare
        // equal.
        val draft = ChatDraft("hello", "m1", "preview", selection = 3)
        ChatDraftStore(app, "dev-a").write("c1", draft)
        assertEquals(draft, ChatDraftStore(app, "dev-a").read("c1"))

        val quote = """{"start":0,"end":2,"text":"he"}"""
        // The key ChatDraftStore uses for this conversation, so the legacy envelope lands where
        // read() looks.
        val key = ChatDraftStore(app).storageKey("c1")
        // commit = true writes synchronously, so the read that follows sees the envelope.
        SecureStore(app).put(key, JSONObject().put("text", "t").put("replyPreview", "old").put("replyQuote", JSONObject(quote)).toString(), commit = true)
        val read = ChatDraftStore(app).read("c1")
        // With a quote present, the legacy preview is dropped rather than shown.
        assertNull(read.replyPreview)
        assertEquals(JSONObject(quote).toString(), read.replyQuote)
        // The envelope is written back without the legacy field.
        assertFalse(JSONObject(SecureStore(app).getStrict(key)!!).has("replyPreview"))
    }
}
