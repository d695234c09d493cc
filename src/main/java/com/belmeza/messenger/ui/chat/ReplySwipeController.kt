package com.belmeza.messenger.ui.chat

import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

/**
 * Swiping a timeline row to the left replies to it: lifting the finger past the threshold calls
 * [reply], and the row slides back either way.
 */
internal class ReplySwipeController(
    private val timelineView: RecyclerView,
    private val rowAtChild: (View) -> TimelineRow?,
    private val animationsEnabled: () -> Boolean,
    private val reply: (TimelineRow) -> Unit,
    private val onCommittedDrag: () -> Unit,
) : RecyclerView.OnItemTouchListener {
    private val slop = ViewConfiguration.get(timelineView.context).scaledTouchSlop
    private val threshold = 64 * timelineView.resources.displayMetrics.density
    private var child: View? = null
    private var startX = 0f
    private var startY = 0f
    private var dragging = false

    init {
        timelineView.addOnItemTouchListener(this)
    }

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                cancel()
                child = rv.findChildViewUnder(e.x, e.y)
                startX = e.x
                startY = e.y
            }
            // A horizontal move to the left past the touch slop takes the gesture from scrolling.
            MotionEvent.ACTION_MOVE -> {
                val dx = startX - e.x
                if (child != null && !dragging && dx > slop && dx > abs(e.y - startY)) {
                    dragging = true
                    onCommittedDrag()
                    rv.parent?.requestDisallowInterceptTouchEvent(true)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (!dragging) child = null
        }
        return dragging
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        val view = child ?: return
        when (e.actionMasked) {
            MotionEvent.ACTION_MOVE -> view.translationX = -(startX - e.x).coerceIn(0f, threshold * 1.25f)
            MotionEvent.ACTION_UP -> {
                val row = if (startX - e.x >= threshold) rowAtChild(view) else null
                cancel()
                row?.let(reply)
            }
            MotionEvent.ACTION_CANCEL -> cancel()
        }
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) = Unit

    /** Ends a drag in progress; the row slides back, or jumps back without animations. */
    fun cancel() {
        val view = child ?: return
        child = null
        dragging = false
        view.animate().cancel()
        if (animationsEnabled()) view.animate().translationX(0f).setDuration(180).start() else view.translationX = 0f
    }

    /** Puts [view] back in place at once, as a row being rebound or recycled. */
    fun cancelFor(view: View) {
        if (child === view) {
            child = null
            dragging = false
        }
        view.animate().cancel()
        view.translationX = 0f
    }
}
