/*
 * Collects conversation search state into ConversationSearchCollector while this suspending call
 * runs.
 */
package com.belmeza.messenger

internal suspend fun MainActivity.watchConversationSearch() {
    conversationSearch.state.collect(
        ConversationSearchCollector(this)
    )
}
