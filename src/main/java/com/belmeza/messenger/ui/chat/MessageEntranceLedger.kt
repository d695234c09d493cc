package com.belmeza.messenger.ui.chat

import android.graphics.Rect

/**
 * In-memory ledger of message-entrance origins keyed by item id (without the "local:" prefix).
 * Bounded to the latest eight entries; overflow evicts the oldest pending origin.
 */
internal class MessageEntranceLedger {
    /**
     * Insertion order matters: eviction takes keys.first() as the oldest entry.
     */
    private val pending = LinkedHashMap<String, Rect>()

    /** Records a copy of the origin for the item. */
    fun arm(
        id: String,
        source: Rect,
    ) {
        // Copies the Rect so later changes to the caller's instance don't move the stored origin;
        // re-arming an id replaces its value without moving its position.
        pending[id.removePrefix("local:")] = Rect(source)
        // Overflow evicts oldest-first.
        while (pending.size > 8) {
            // Example: a ninth arm drops the first id armed.
            pending.remove(pending.keys.first())
        }
    }

    /**
     * Consumes and returns the pending origin for the item id, or null.
     */
    fun consume(id: String): Rect? = pending.remove(id.removePrefix("local:"))

    /**
     * Consumes origins for every displayed item in list order, returning the one bound to
     * [targetId].
     */
    fun consumeDisplayed(
        ids: List<String>,
        targetId: String?,
    ): Rect? {
        var target: Rect? = null
        // Every displayed id is consumed, so origins for non-target items are discarded too.
        ids.forEach { id ->
            val consumed = consume(id)
            // targetId is compared with its prefix intact; with a duplicate id, the later one
            // yields null.
            if (id == targetId) target = consumed
        }
        return target
    }

    /** Drops every pending origin. */
    fun clear() {
        pending.clear()
    }
}
