/*
 * Carries the conversations array and has-more flag that sync reads from the native reply.
 */
package com.belmeza.messenger.data

import org.json.JSONArray

data class MessengerSyncResult(
    val conversations: JSONArray,
    val hasMore: Boolean
)
