/*
 * Records whether a peer is online and when it was last seen.
 */
package com.belmeza.messenger

data class PeerPresence(val online: Boolean, val lastSeenMs: Long)
