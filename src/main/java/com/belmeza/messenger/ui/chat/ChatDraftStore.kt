/*
 * Keeps one JSON envelope of composer state per conversation in SecureStore. The key is a plain v1
 * key when no owner device id is given, or else a SHA-256 hex v2 key bound to that owner and
 * conversation. `read` rebuilds a `ChatDraft` and rewrites the stored envelope when it finds a
 * legacy preview next to a reply quote. `hasLegacy` and `recoverLegacy` let an owner-bound store
 * copy an existing v1 envelope to its v2 key.
 */
package com.belmeza.messenger.ui.chat

import android.content.Context
import com.belmeza.messenger.SecureStore
import org.json.JSONObject
import java.security.MessageDigest

/**
 * Persists unsent chat composer state in secure storage.
 */
internal class ChatDraftStore(
    context: Context,
    private val ownerDeviceId: String? = null,
) {
    private val store = SecureStore(context.applicationContext)

    fun read(conversationId: String): ChatDraft {
        // A missing entry yields a default empty draft, while malformed stored text makes the
        // JSONObject constructor throw.
        val raw = store.getStrict(storageKey(conversationId)) ?: return ChatDraft()
        val envelope = JSONObject(raw)
        val storedReplyQuote = envelope.optJSONObject("replyQuote")
        val replyQuote = storedReplyQuote?.toString()
        // Dropping the preview and writing the envelope back removes the legacy field from
        // storage, so later reads skip this rewrite.
        if (replyQuote != null && envelope.has("replyPreview")) {
            envelope.remove("replyPreview")
            store.put(storageKey(conversationId), envelope.toString(), true)
        }
        val text = envelope.optString("text")
        // A blank value and the literal text "null" both count as no reply.
        val replyId = envelope.optString("replyId")
            .takeIf { it.isNotBlank() && it != "null" }
        // A stored legacy preview is ignored once a reply quote is present.
        val replyPreview = replyQuote?.let { null } ?: envelope.optString("replyPreview")
            .takeIf { it.isNotBlank() && it != "null" }
        return ChatDraft(
            text = text,
            replyId = replyId,
            replyPreview = replyPreview,
            selection = envelope.optInt("selection"),
            replyDeleted = envelope.optBoolean("replyDeleted", false),
            replyQuote = replyQuote,
        )
    }

    fun storageKey(conversationId: String): String {
        val owner = ownerDeviceId ?: return "chat_draft_v1_$conversationId"
        // Length prefixes keep different pairs apart: owner "ab" with conversation "c" gives
        // "2:ab1:c", and owner "a" with "bc" gives "1:a2:bc".
        val descriptor = "${owner.length}:$owner${conversationId.length}:$conversationId"
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(descriptor.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return "chat_draft_v2_$digest"
    }

    /**
     * True only for an owner-bound store whose v2 entry is missing while the v1 entry for the same
     * conversation exists.
     */
    fun hasLegacy(conversationId: String): Boolean =
        ownerDeviceId != null &&
            store.getStrict(storageKey(conversationId)) == null &&
            store.getStrict("chat_draft_v1_$conversationId") != null

    /** Validates the owner-neutral legacy envelope as JSON and copies it to the owner-bound key. */
    fun recoverLegacy(conversationId: String): ChatDraft {
        // Throws IllegalStateException without an owner, because storageKey would then return the
        // v1 key itself.
        check(ownerDeviceId != null)
        val raw = store.getStrict("chat_draft_v1_$conversationId") ?: return read(conversationId)
        // The parse exists only to throw on malformed text before anything is copied; the v1 entry
        // is not removed here.
        JSONObject(raw)
        store.put(storageKey(conversationId), raw, true)
        return read(conversationId)
    }

    /**
     * Replaces the whole envelope; a non-null replyQuote must be JSON object text, or the
     * JSONObject constructor throws.
     */
    fun write(conversationId: String, draft: ChatDraft) {
        store.put(
            storageKey(conversationId),
            JSONObject()
                .put("text", draft.text)
                .put("replyId", draft.replyId)
                // The plain preview is only stored when no reply quote is present.
                .put("replyPreview", if (draft.replyQuote == null) draft.replyPreview else null)
                .put("selection", draft.selection)
                .put("replyDeleted", draft.replyDeleted)
                .put("replyQuote", draft.replyQuote?.let(::JSONObject))
                .toString(),
            true,
        )
    }
}
