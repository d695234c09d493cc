/*
 * Redraws the activity's conversation search on every search state emission; this collector never
 * reads the emitted value.
 */
package com.belmeza.messenger

import com.belmeza.messenger.ui.chat.ConversationSearchState
import kotlinx.coroutines.flow.FlowCollector

internal class ConversationSearchCollector(
    private val activity: MainActivity
) : FlowCollector<ConversationSearchState> {
    override suspend fun emit(value: ConversationSearchState) {
        activity.renderConversationSearch()
    }
}
