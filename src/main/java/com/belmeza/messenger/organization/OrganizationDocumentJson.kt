/*
 * Converts an OrganizationDocument to and from a JSON object tagged with schema version 1. The
 * object holds a "chats" array of per-conversation archive and mute state and a "folders" array of
 * folder definitions. encodeDocument writes a missing mute as JSON null and writes folder id sets
 * as arrays. decodeDocument rejects any other version, turns null mutes back into Kotlin null, and
 * rebuilds the id sets through the strings helper.
 */
package com.belmeza.messenger.organization

import org.json.JSONArray
import org.json.JSONObject

fun encodeDocument(document: OrganizationDocument): JSONObject = JSONObject()
    .put("schemaVersion", 1)
    .put(
        "chats",
        JSONArray().apply {
            // Each chat becomes one object, and a null muteUntilMs is written as JSONObject.NULL
            // so the key is always present.
            document.chats.forEach { chat ->
                put(
                    JSONObject()
                        .put("conversationId", chat.id)
                        .put("archived", chat.archived)
                        .put("muteUntilMs", chat.muteUntilMs ?: JSONObject.NULL),
                )
            }
        },
    )
    .put(
        "folders",
        JSONArray().apply {
            // Included and excluded sets are written as arrays in the sets' iteration order;
            // decoding turns them back into sets.
            document.folders.forEach { folder ->
                put(
                    JSONObject()
                        .put("id", folder.id)
                        .put("name", folder.name)
                        .put("included", JSONArray(folder.included.toList()))
                        .put("excluded", JSONArray(folder.excluded.toList()))
                        .put("unreadOnly", folder.unreadOnly)
                        .put("includeArchived", folder.includeArchived),
                )
            }
        },
    )

fun decodeDocument(document: JSONObject): OrganizationDocument {
    // require throws IllegalArgumentException for any version other than 1, and getInt throws
    // JSONException if the key is absent.
    require(document.getInt("schemaVersion") == 1)
    val chats = document.getJSONArray("chats")
    val folders = document.getJSONArray("folders")
    return OrganizationDocument(
        chats = (0 until chats.length()).map { index ->
            chats.getJSONObject(index).let {
                // isNull is true both for JSON null and for an absent key, so either one decodes
                // to no mute.
                OrganizationChat(
                    id = it.getString("conversationId"),
                    archived = it.getBoolean("archived"),
                    muteUntilMs = if (it.isNull("muteUntilMs")) {
                        null
                    } else {
                        it.getLong("muteUntilMs")
                    },
                )
            }
        },
        folders = (0 until folders.length()).map { index ->
            folders.getJSONObject(index).let {
                OrganizationFolder(
                    id = it.getString("id"),
                    name = it.getString("name"),
                    included = it.getJSONArray("included").strings(),
                    excluded = it.getJSONArray("excluded").strings(),
                    unreadOnly = it.getBoolean("unreadOnly"),
                    includeArchived = it.getBoolean("includeArchived"),
                )
            }
        },
    )
}

/**
 * Duplicate entries collapse, so ["a","a"] yields a one-element set.
 */
private fun JSONArray.strings(): Set<String> = (0 until length()).map { getString(it) }.toSet()
