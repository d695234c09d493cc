/*
 * Declares local message search over a scope: begin starts a search, next pages through results by
 * handle and cursor, cancel ends it, and window loads messages around an event. The range and
 * filtered variants throw ABI_UNAVAILABLE unless an implementation overrides them.
 */
package com.belmeza.messenger.data

interface LocalConversationSearchRepository {
    fun begin(scope: LocalSearchScope, query: String): LocalSearchStart

    fun beginInRange(scope: LocalSearchScope, query: String, range: LocalSearchDateRange): LocalSearchStart =
        throw LocalSearchException(LocalSearchError.ABI_UNAVAILABLE)

    fun beginFiltered(
        scope: LocalSearchScope,
        query: String,
        range: LocalSearchDateRange?,
        filters: LocalSearchFilters
    ): LocalSearchStart = throw LocalSearchException(LocalSearchError.ABI_UNAVAILABLE)

    fun next(scope: LocalSearchScope, handle: String, cursor: String, limit: Int): LocalSearchPage

    fun cancel(scope: LocalSearchScope, handle: String)

    fun window(
        scope: LocalSearchScope,
        eventId: String,
        revision: Long,
        handle: String
    ): LocalMessageWindow
}
