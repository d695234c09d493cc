/*
 * Implements local conversation search by calling native bridge functions and decoding their JSON
 * through LocalSearchJson. Each call is scoped by the path and ids in LocalSearchScope, and every
 * method runs inside decode, so failures surface as LocalSearchException. A search is begun in one
 * of three ways, yielding a handle and cursor; next pages through results with them, cancel ends
 * the handle, and window loads messages around an event using a revision and handle.
 */
package com.belmeza.messenger.data

import com.belmeza.messenger.NativeBridge

class NativeLocalConversationSearchRepository : LocalConversationSearchRepository {
    /**
     * Plain query with no date or filter limits; LocalSearchJson.response reads the raw reply
     * first and start then builds the result from it.
     */
    override fun begin(scope: LocalSearchScope, query: String): LocalSearchStart = decode {
        LocalSearchJson.start(
            LocalSearchJson.response(
                NativeBridge.beginLocalConversationSearch(
                    scope.databasePath,
                    scope.deviceId,
                    scope.conversationId,
                    query
                )
            )
        )
    }

    /**
     * Sends the range as two raw millisecond numbers; by the field names a range from 1000 to 2000
     * covers 1000 but not 2000.
     */
    override fun beginInRange(
        scope: LocalSearchScope,
        query: String,
        range: LocalSearchDateRange
    ): LocalSearchStart = decode {
        LocalSearchJson.start(
            LocalSearchJson.response(
                NativeBridge.beginLocalConversationSearchInRange(
                    scope.databasePath,
                    scope.deviceId,
                    scope.conversationId,
                    query,
                    range.startInclusiveMs,
                    range.endExclusiveMs
                )
            )
        )
    }

    /**
     * Here the range is optional and is folded together with the filters into one encoded argument
     * by filters.encode(range), instead of separate bounds; a null range is handed to encode as
     * is.
     */
    override fun beginFiltered(
        scope: LocalSearchScope,
        query: String,
        range: LocalSearchDateRange?,
        filters: LocalSearchFilters
    ): LocalSearchStart = decode {
        LocalSearchJson.start(
            LocalSearchJson.response(
                NativeBridge.beginLocalConversationSearchFiltered(
                    scope.databasePath,
                    scope.deviceId,
                    scope.conversationId,
                    query,
                    filters.encode(range)
                )
            )
        )
    }

    /**
     * Needs the handle and cursor from an earlier start or page; limit is passed through
     * unchanged.
     */
    override fun next(
        scope: LocalSearchScope,
        handle: String,
        cursor: String,
        limit: Int
    ): LocalSearchPage = decode {
        LocalSearchJson.page(
            LocalSearchJson.response(
                NativeBridge.nextLocalConversationSearch(
                    scope.databasePath,
                    scope.deviceId,
                    scope.conversationId,
                    handle,
                    cursor,
                    limit
                )
            )
        )
    }

    /**
     * The parsed response is discarded; decode still wraps the call so any exception from the
     * native call or from response is mapped to a search error.
     */
    override fun cancel(scope: LocalSearchScope, handle: String) {
        decode {
            LocalSearchJson.response(
                NativeBridge.cancelLocalConversationSearch(
                    scope.databasePath,
                    scope.deviceId,
                    scope.conversationId,
                    handle
                )
            )
        }
    }

    override fun window(
        scope: LocalSearchScope,
        eventId: String,
        revision: Long,
        handle: String
    ): LocalMessageWindow = decode {
        // The two 30 arguments are fixed here, so callers cannot vary them.
        LocalSearchJson.window(
            LocalSearchJson.response(
                NativeBridge.loadLocalMessageWindow(
                    scope.databasePath,
                    scope.deviceId,
                    scope.conversationId,
                    eventId,
                    30,
                    30,
                    revision,
                    handle
                )
            )
        )
    }

    // Maps native and parsing failures onto search errors; a missing native symbol means the ABI is unavailable.
    private fun <T> decode(block: () -> T): T = try {
        block()
    } catch (safe: LocalSearchException) {
        // Rethrown untouched so an already specific search error is not flattened into
        // STORAGE_ERROR by the generic catch below.
        throw safe
    } catch (_: LinkageError) {
        // LinkageError is an Error, not an Exception, so without this branch a missing native
        // symbol such as UnsatisfiedLinkError would escape unmapped.
        throw LocalSearchException(LocalSearchError.ABI_UNAVAILABLE)
    } catch (_: Exception) {
        // Any other Exception, whatever its source, becomes STORAGE_ERROR, and no cause is passed
        // along to the new exception.
        throw LocalSearchException(LocalSearchError.STORAGE_ERROR)
    }
}
