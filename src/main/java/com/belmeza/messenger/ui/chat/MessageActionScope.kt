/*
 * Blocks message actions that belong to stale state. capture stamps a target with the current
 * conversation id and a visit counter, and allows accepts the target only if neither has changed
 * since. Switching to another id or calling invalidate raises the counter, so every target
 * captured earlier is rejected.
 */
package com.belmeza.messenger.ui.chat

internal class MessageActionScope {
    private var conversationId: String? = null
    private var visit = 0L

    fun activate(id: String?) {
        // Activating the same id again leaves the counter unchanged, so targets that are already
        // captured stay valid.
        if (conversationId == id) return
        conversationId = id
        visit += 1
    }

    fun invalidate() {
        conversationId = null
        visit += 1
    }

    fun capture(id: String, eventId: String): Target? {
        if (id.isBlank() || eventId.isBlank() || conversationId != id) return null
        return Target(id, eventId, visit)
    }

    fun allows(target: Target): Boolean =
        conversationId == target.conversationId && visit == target.visit

    data class Target(
        val conversationId: String,
        val eventId: String,
        val visit: Long,
    )
}
