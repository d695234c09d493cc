/*
 * Keeps one encoded draft per scope in SecureStore under the scope's hashed key, and read passes a
 * null lookup through as null.
 */
package com.belmeza.messenger.ui.richtext

import android.content.Context

import com.belmeza.messenger.SecureStore

class RichEditorDraftStore(context: Context) {
    private val store = SecureStore(context.applicationContext)

    fun read(scope: RichEditorScope): RichEditorDraft? = store.getStrict(scope.key())
        ?.let { RichEditorDraft.decode(it) }

    fun write(scope: RichEditorScope, draft: RichEditorDraft) {
        draft.content.validate(true)
        val encoded = draft.encode()
        // This is the same 64 KiB cap that decode enforces, so an oversized draft is never
        // written.
        require(encoded.toByteArray(Charsets.UTF_8).size <= 64 * 1024)
        store.put(scope.key(), encoded, true)
    }

    fun clear(scope: RichEditorScope) {
        store.putAll(mapOf(scope.key() to null), true)
    }
}
