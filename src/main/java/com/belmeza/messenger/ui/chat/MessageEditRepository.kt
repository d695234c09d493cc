/*
 * Loads the current text of a message and submits edited drafts within a MessageEditScope, using
 * session credentials. Both load paths can throw JSONException.
 */
package com.belmeza.messenger.ui.chat

import com.belmeza.messenger.data.SessionCredentials
import org.json.JSONException

internal interface MessageEditRepository {
    /**
     * By default this wraps the result of load with a null revision, so an implementation that
     * overrides only load never provides a revision.
     */
    @Throws(JSONException::class)
    fun loadVersioned(scope: MessageEditScope, eventId: String): MessageEditOriginal =
        MessageEditOriginal(load(scope, eventId), null)
    @Throws(JSONException::class)
    fun load(scope: MessageEditScope, eventId: String): String
    fun submit(scope: MessageEditScope, draft: MessageEditDraft, credentials: SessionCredentials)
}
