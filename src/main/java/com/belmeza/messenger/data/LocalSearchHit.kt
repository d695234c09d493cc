/*
 * A single match: the event id, its server sequence and a text snippet.
 */
package com.belmeza.messenger.data

data class LocalSearchHit(val eventId: String, val serverSequence: Long, val snippet: String)
