/*
 * Immutable snapshot of the in-conversation search, combining the data layer's search filters,
 * hits and errors; every field has a default, so the empty constructor gives an inactive, idle
 * search with no hits.
 */
package com.belmeza.messenger.ui.chat

import com.belmeza.messenger.data.LocalSearchDateRange
import com.belmeza.messenger.data.LocalSearchError
import com.belmeza.messenger.data.LocalSearchFilters
import com.belmeza.messenger.data.LocalSearchHit

/**
 * Updates go through copy, which keeps every other field; counts start at zero and revision,
 * selection, window, error and anchor start as null.
 */
internal data class ConversationSearchState(
    val active: Boolean = false,
    val query: String = "",
    val dateRange: LocalSearchDateRange? = null,
    val filters: LocalSearchFilters = LocalSearchFilters(),
    val phase: ConversationSearchPhase = ConversationSearchPhase.IDLE,
    val hits: List<LocalSearchHit> = emptyList(),
    val totalFound: Long = 0,
    val scannedCount: Long = 0,
    val unavailableCount: Long = 0,
    val revision: Long? = null,
    val hasMore: Boolean = false,
    val evicted: Boolean = false,
    val loadingWindow: Boolean = false,
    val selectedId: String? = null,
    val window: SearchWindowDelivery? = null,
    val error: LocalSearchError? = null,
    val preSearchAnchor: TimelineAnchor? = null,
)
