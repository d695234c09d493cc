/*
 * A vertical list of rows that the user reorders by long-press drag and drop, passing the new
 * order and the view's revision to onCommit. A long press on a row, or on any view nested inside
 * it, starts a platform drag whose local state is a FolderReorderSession, and the drag listener
 * only handles events that carry that same session object. While the drag moves, rows are shifted
 * with translationY to show the session's preview order, and a posted runnable scrolls an
 * enclosing ScrollView when the pointer is near its edges. A drop commits through the session; a
 * drag end, a failed start or a detach cancels the session and restores the rows.
 */
package com.belmeza.messenger.organization

import android.content.ClipData
import android.content.Context
import android.view.DragEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView

class FolderReorderView(
    context: Context,
    private val ids: List<String>,
    private val revision: Long,
    createRow: (String) -> View,
    private val onCommit: (List<String>, Long) -> Unit,
) : LinearLayout(context) {
    /**
     * Each row is created once, in ids order; hoverAt also uses this map in reverse, matching rows
     * by identity.
     */
    private val byId = ids.associateWith(createRow)
    private var session: FolderReorderSession? = null
    /**
     * The scroll direction: -1 scrolls up, 1 scrolls down, 0 stops the scroller.
     */
    private var edge = 0
    /**
     * The last pointer position in screen coordinates, kept so the scroller can hover again after
     * content moves under a still pointer.
     */
    private var screenY = 0f

    init {
        orientation = VERTICAL
        ids.forEach { id ->
            val row = byId.getValue(id)
            addView(row)
            attach(id, row)
        }
        setOnDragListener { _, event ->
            val current = session
            when (event.action) {
                // Drags that were not started by this view's own session are declined here.
                DragEvent.ACTION_DRAG_STARTED -> current != null && event.localState === current
                DragEvent.ACTION_DRAG_LOCATION -> {
                    if (current == null || event.localState !== current) return@setOnDragListener false
                    val point = IntArray(2).also(::getLocationOnScreen)
                    // event.y is relative to this view, so the view's screen top is added. For
                    // example, a top of 300 and an event.y of 40 give 340, the same space in which
                    // hoverAt measures row centres.
                    screenY = point[1] + event.y
                    hoverAt(screenY)
                    scrollParent()?.let {
                        val locations = IntArray(2).also(it::getLocationOnScreen)
                        val local = screenY - locations[1]
                        // With a 48dp band at density 2 (96 px) and a 1000 px scroll view, a local
                        // position of 50 gives -1 and 950 gives 1.
                        val threshold = 48 * resources.displayMetrics.density
                        edge = when {
                            local < threshold -> -1
                            local > it.height - threshold -> 1
                            else -> 0
                        }
                        // Removing the runnable first keeps a single scroll loop instead of
                        // stacking one loop per location event.
                        removeCallbacks(scroller)
                        if (edge != 0) post(scroller)
                    }
                    true
                }
                DragEvent.ACTION_DROP -> {
                    if (current == null || event.localState !== current || !isAttachedToWindow) {
                        return@setOnDragListener false
                    }
                    // A null result means there is nothing to commit, so onCommit is skipped.
                    val committed = current.drop(revision)
                    session = null
                    // The children are never re-added in a new order, so the preview offsets must
                    // be cleared after a drop.
                    byId.values.forEach { it.translationY = 0f }
                    removeCallbacks(scroller)
                    edge = 0
                    // onCommit runs after the session is cleared, so a callback that rebuilds or
                    // detaches this view finds no active drag.
                    committed?.let { onCommit(it, revision) }
                    true
                }
                DragEvent.ACTION_DRAG_ENDED -> {
                    // After a drop the session is already null, so this only stops the scrolling.
                    cancelPreview()
                    true
                }
                else -> current != null
            }
        }
    }

    private fun attach(id: String, row: View) {
        // A long press returns false when no drag starts, which leaves the press unconsumed.
        row.setOnLongClickListener { beginDrag(id, row) }
        if (row is ViewGroup) {
            for (index in 0 until row.childCount) attach(id, row.getChildAt(index))
        }
    }

    private fun beginDrag(id: String, source: View): Boolean {
        // Only one drag can run at a time.
        if (session != null || !isAttachedToWindow) return false
        val current = FolderReorderSession(revision, ids, id)
        session = current
        val started = source.startDragAndDrop(
            ClipData.newPlainText("folder-order", ""),
            View.DragShadowBuilder(source),
            current,
            0,
        )
        if (!started) cancelPreview()
        return started
    }

    private fun hoverAt(y: Float) {
        val current = session ?: return
        // Row whose vertical centre is closest to the pointer
        val target = (0 until childCount).map(::getChildAt).minByOrNull { row ->
            val location = IntArray(2).also(row::getLocationOnScreen)
            // getLocationOnScreen includes translationY, so rows are compared at their preview
            // positions. With the pointer at 340, centres at 310 and 380 give distances of 30 and
            // 40, and the first row wins.
            kotlin.math.abs(y - (location[1] + row.height / 2f))
        } ?: return
        val id = byId.entries.firstOrNull { it.value === target }?.key ?: return
        current.hover(id)
        place(current.preview)
    }

    private fun place(order: List<String>) {
        // Rows are stacked from paddingTop in the given order. For rows A (top 0, height 100) and
        // B (top 100, height 50), the order [B, A] gives B -100 and A +50.
        var visualTop = paddingTop
        order.forEach { id ->
            val row = byId.getValue(id)
            row.translationY = (visualTop - row.top).toFloat()
            visualTop += row.height
        }
    }

    private fun scrollParent(): ScrollView? {
        var current = parent
        // The walk follows View ancestors only and stops at the first parent that is not a View.
        while (current is View) {
            if (current is ScrollView) return current
            current = current.parent
        }
        return null
    }

    private val scroller = object : Runnable {
        override fun run() {
            // The loop ends itself once the drag is over or the pointer leaves the edge bands.
            if (session == null || edge == 0 || !isAttachedToWindow) return
            // The view scrolls 12dp about every 16 ms, then hovers again because the rows have
            // moved under the pointer.
            scrollParent()?.scrollBy(0, edge * (12 * resources.displayMetrics.density).toInt())
            hoverAt(screenY)
            postDelayed(this, 16)
        }
    }

    private fun cancelPreview() {
        // The rows are put back in the order that the session's cancel returns, if any.
        session?.cancel()?.let(::place)
        session = null
        edge = 0
        removeCallbacks(scroller)
    }

    override fun onDetachedFromWindow() {
        // Cancelling here stops pending scroll callbacks from outliving the window.
        cancelPreview()
        super.onDetachedFromWindow()
    }
}
