/*
 * Messages as JSON around a target event, with revision, paging flags and sequence bounds.
 */
package com.belmeza.messenger.data

import org.json.JSONArray

data class LocalMessageWindow(
    val messages: JSONArray,
    val targetId: String,
    val revision: Long,
    val hasOlder: Boolean,
    val hasNewer: Boolean,
    val oldestSequence: Long?,
    val newestSequence: Long?
)
