package com.belmeza.messenger.organization

/** One drag transaction: hovering reorders a local preview, and drop yields it at most once. */
class FolderReorderSession(
    val revision: Long,
    ids: List<String>,
    val draggedId: String,
) {
    private val initial = ids.toList()
    var preview = initial
        private set
    private var ended = false

    init {
        // The dragged id must exist and ids must be unique, since positions are found with
        // indexOf.
        require(initial.contains(draggedId) && initial.distinct().size == initial.size)
    }

    fun hover(targetId: String) {
        if (ended || targetId == draggedId || targetId !in preview) return
        val from = preview.indexOf(draggedId)
        val to = preview.indexOf(targetId)
        val next = preview.toMutableList()
        // Removing then inserting at the target's old index shifts the dragged item past the
        // target in either direction.
        next.add(to, next.removeAt(from))
        preview = next
    }

    /** Returns the new order only if it changed and the revision still matches the captured one. */
    fun drop(currentRevision: Long): List<String>? {
        if (ended) return null
        ended = true
        // A stale revision or unchanged order yields null, and the session ends either way.
        return preview.takeIf { currentRevision == revision && preview != initial }
    }

    /**
     * Cancelling ends the session and restores the original order, so a later drop returns null.
     */
    fun cancel(): List<String> {
        ended = true
        preview = initial
        return preview
    }
}
