@file:JvmName("MessageEditStorageKt")

package com.belmeza.messenger.ui.chat

import org.json.JSONArray
import org.json.JSONObject

/**
 * Serializes with version 1 so readers can tell the layout; entitiesJson must be a JSON array
 * string, or JSONArray throws.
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
