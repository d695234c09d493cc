/*
 * Declares scoped draft persistence: per-event read, write and remove, an optional scope-wide
 * active read, plus a versioned JSON encoder for drafts.
 */
package com.belmeza.messenger.ui.chat

import org.json.JSONArray
import org.json.JSONObject

internal interface MessageEditStorage {
    fun read(
        scope: MessageEditScope,
        eventId: String,
    ): MessageEditDraft?

    /**
     * Scope-wide lookup of the active draft, independent of an event id. Defaults to none.
     */
    fun readActive(scope: MessageEditScope): MessageEditDraft? = null

    /**
     * The event id travels inside the draft, so writes take no separate key.
     */
    fun write(
        scope: MessageEditScope,
        draft: MessageEditDraft,
    )

    fun remove(
        scope: MessageEditScope,
        eventId: String,
    )
}

/**
 * Stamps version 1; entitiesJson must parse as a JSON array, or the JSONArray constructor throws
 * JSONException.
 */
fun MessageEditDraft.storageJson(): String =
    JSONObject()
        .put("version", 1)
        .put("eventId", eventId)
        .put("text", text)
        .put("selectionStart", selectionStart)
        .put("selectionEnd", selectionEnd)
        .put("operationId", operationId)
        .put("attempted", attempted)
        .put("baseRevision", baseRevision)
        .put("caption", caption)
        .put("entities", JSONArray(entitiesJson))
        .toString()
