/*
 * One page of search hits with the cursor for the next page, scan progress counts, and the
 * revision and preparing flag the backend reported.
 */
package com.belmeza.messenger.data

data class LocalSearchPage(
    val handle: String,
    val hits: List<LocalSearchHit>,
    val nextCursor: String?,
    val scanComplete: Boolean,
    val scannedCount: Long,
    val unavailableCount: Long,
    val revision: Long,
    val preparing: Boolean
)
