/*
 * Persists message edit drafts in SecureStore as JSON, one entry per scope and event id, plus a
 * per-scope pointer naming the active event id. Keys are SHA-256 hashes of length-prefixed scope
 * fields. write stores pointer and payload in one committed putAll. remove deletes the payload and
 * clears the pointer only if it still names that event. readActive follows the pointer into read,
 * which throws on a wrong version, a mismatched event id, oversized data or a malformed operation
 * id.
 */
package com.belmeza.messenger.ui.chat

import android.content.Context
import com.belmeza.messenger.SecureStore
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

internal class EncryptedMessageEditStorage(
    context: Context,
) : MessageEditStorage {
    private val store = SecureStore(context.applicationContext)

    /**
     * The lock spans both lookups, so a concurrent write or remove cannot move the pointer between
     * reading it and reading its payload.
     */
    override fun readActive(scope: MessageEditScope): MessageEditDraft? = synchronized(lock) {
        val eventId = store.getStrict(activeKey(scope)) ?: return null
        read(scope, eventId)
    }

    override fun read(
        scope: MessageEditScope,
        eventId: String,
    ): MessageEditDraft? {
        val payload = store.getStrict(key(scope, eventId)) ?: return null
        val root = JSONObject(payload)
        // For captions the whole JSON payload is capped, not only the text, matching the second
        // require in write.
        check(
            !root.optBoolean("caption") ||
                payload.toByteArray(Charsets.UTF_8).size <= MAX_DRAFT_BYTES,
        )
        // The stored eventId must equal the requested one, so a payload found under the wrong key
        // is rejected.
        check(
            root.getInt("version") == 1 &&
                root.getString("eventId") == eventId,
        )
        val text = root.getString("text")
        val textBytes = text.toByteArray(Charsets.UTF_8).size
        check(
            textBytes <= MAX_DRAFT_BYTES,
        )
        val operationId = root.getString("operationId")
        // The result is discarded; the call only makes a malformed id throw
        // IllegalArgumentException.
        UUID.fromString(operationId)
        // Clamped rather than rejected: a stored selection of 12 on a 10-character text becomes
        // 10.
        val selectionStart = root.getInt("selectionStart").coerceIn(0, text.length)
        val selectionEnd = root.getInt("selectionEnd").coerceIn(0, text.length)
        // optString gives a blank value for a missing key and may give the text null for a JSON
        // null, so both mean no baseRevision; missing entities become an empty array.
        return MessageEditDraft(
            eventId = eventId,
            text = text,
            selectionStart = selectionStart,
            selectionEnd = selectionEnd,
            operationId = operationId,
            attempted = root.getBoolean("attempted"),
            baseRevision = root.optString("baseRevision")
                .takeUnless { it.isBlank() || it == "null" },
            caption = root.optBoolean("caption"),
            entitiesJson = root.optJSONArray("entities")?.toString() ?: "[]",
        )
    }

    override fun write(
        scope: MessageEditScope,
        draft: MessageEditDraft,
    ) {
        synchronized(lock) {
            require(
                draft.text.toByteArray(Charsets.UTF_8).size <=
                    MAX_DRAFT_BYTES,
            )
            val payload = draft.storageJson()
            require(
                !draft.caption ||
                    payload.toByteArray(Charsets.UTF_8).size <= MAX_DRAFT_BYTES,
            )
            // A new draft replaces the scope's active pointer in the same commit that stores its
            // payload.
            store.putAll(
                mapOf(
                    activeKey(scope) to draft.eventId,
                    key(scope, draft.eventId) to payload,
                ),
                commit = true,
            )
        }
    }

    override fun remove(
        scope: MessageEditScope,
        eventId: String,
    ) {
        synchronized(lock) {
            val updates = mutableMapOf<String, String?>(
                key(scope, eventId) to null,
            )
            // Removing an older draft leaves the pointer to a different active draft in place.
            if (store.getStrict(activeKey(scope)) == eventId) {
                updates[activeKey(scope)] = null
            }
            store.putAll(updates, commit = true)
        }
    }

    companion object {
        const val MAX_DRAFT_BYTES = 64 * 1024
        /**
         * Shared by every instance, so separate storage objects over the same store still
         * serialize.
         */
        private val lock = Any()

        /**
         * Hashes the scope with an empty event id, then swaps the prefix, so the pointer key
         * cannot collide with a draft key.
         */
        internal fun activeKey(scope: MessageEditScope): String =
            "message_edit_active_v1_" + key(scope, "").removePrefix(
                "message_edit_v1_",
            )

        // Length-prefixed parts keep the hashed key unambiguous.
        internal fun key(
            scope: MessageEditScope,
            eventId: String,
        ): String {
            // Parts a, bc, d, ef give 1:a2:bc1:d2:ef, which differs from ab, c, d, ef giving
            // 2:ab1:c1:d2:ef.
            val canonical = listOf(
                scope.databasePath,
                scope.deviceId,
                scope.conversationId,
                eventId,
            ).joinToString("") { "${it.length}:$it" }
            // The hex digest is always 64 characters, whatever the input length.
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(canonical.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
            return "message_edit_v1_$digest"
        }
    }
}
