/*
 * Shows a chat timeline as a bottom-stacked RecyclerView that keeps the reader's position across
 * list updates and decides whether to stay pinned to the newest row. submit hands rows to a
 * ListAdapter and, in its commit callback, scrolls to an anchor. afterPositionLayout then waits
 * for a settled pre-draw before it clears restoring, runs entrance animations and reports the
 * anchor through saveAnchor. The submission and positionRevision counters act as generation
 * stamps, so callbacks from an older submit, or from one overridden by a drag or jump, do nothing.
 * While restoring or pendingPosition is set, scroll events and the layout manager leave the
 * position alone.
 */
package com.belmeza.messenger.ui.chat

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import androidx.core.view.OneShotPreDrawListener
import androidx.core.view.doOnPreDraw
import androidx.core.view.forEach
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

/**
 * rowFactory builds each row's content view, and saveAnchor receives the settled position.
 * loadOlder is requested near the top and onTail when the bottom is reached. A non-null onReply
 * turns on swipe-to-reply.
 */
internal class ChatTimelineView(
    context: Context,
    internal val rowFactory: (TimelineRow) -> View,
    private val saveAnchor: (TimelineAnchor) -> Unit,
    private val loadOlder: () -> Unit,
    private val onTail: () -> Unit,
    private val onReply: ((TimelineRow) -> Unit)? = null,
) : RecyclerView(context) {
    /**
     * Set by restore and read only by a submit that runs before the first non-empty list has been
     * committed.
     */
    private var initialAnchor: TimelineAnchor? = null
    internal var followTail = true
    internal var initialized = false
    var hasOlder = false
    var paging = false
    /**
     * Incremented by each submit and on detach. Pending commit and pre-draw callbacks compare
     * against it and return early when it has moved.
     */
    private var submission = 0
    /**
     * Bumped by invalidatePositionCompletion when a drag or jump overrides a positioning that is
     * still in progress.
     */
    private var positionRevision = 0
    private var positionCompletion: OneShotPreDrawListener? = null
    /**
     * Position still waiting to be applied. While it is non-null, the layout manager does not
     * re-anchor.
     */
    internal var pendingPosition: TimelineAnchor? = null
    /**
     * Starts true so that scroll events from the first programmatic positioning cannot overwrite
     * followTail.
     */
    internal var restoring = true
    private val entrance = MessageEntranceLedger()
    internal val motion = ConversationMotion(this)
    /**
     * Turning animations off clears armed entrances and stops motion. It also resets every
     * attached child so that no row stays offset or faded.
     */
    var animationsEnabled = true
        set(value) {
            field = value
            if (!value) {
                entrance.clear()
                motion.cancel()
                forEach { child ->
                    child.animate().cancel()
                    child.translationY = 0f
                    child.alpha = 1f
                }
            }
        }
    internal var replyDrag: ReplySwipeController? = null
    private val manager = object : LinearLayoutManager(context) {
        override fun onLayoutChildren(recycler: Recycler, state: State) {
            // Re-anchoring only happens in the steady state: after the first list, with no restore
            // or pending position, while attached and idle, outside pre-layout, and with rows
            // present.
            val reanchor = initialized &&
                !restoring &&
                pendingPosition == null &&
                isAttachedToWindow &&
                scrollState == SCROLL_STATE_IDLE &&
                !state.isPreLayout &&
                state.itemCount > 0 &&
                childCount > 0
            // A tail-following list jumps to the last item. Otherwise the first visible row is
            // pinned at its current top, so content changes keep it in place.
            if (reanchor) if (followTail) {
                scrollToPosition(state.itemCount - 1)
            } else {
                val top = findFirstVisibleItemPosition()
                val target = findViewByPosition(top)
                if (target != null) scrollToPositionWithOffset(top, getDecoratedTop(target) - paddingTop)
            }
            super.onLayoutChildren(recycler, state)
            // Aligns the last row's bottom with the padded bottom edge. For example, a height of
            // 1000, padding of 8 and a bottom at 1010 give an overshoot of 18, which scrolls the
            // content up by 18.
            if (reanchor && followTail) {
                val target = findViewByPosition(state.itemCount - 1) ?: return
                val overshoot = getDecoratedBottom(target) - (height - paddingBottom)
                if (overshoot != 0) scrollVerticallyBy(overshoot, recycler, state)
            }
        }
    }.apply { stackFromEnd = true }

    private val rows = object : ListAdapter<TimelineRow, Holder>(Diff) {
        // Each holder is a bare FrameLayout whose content is replaced on every bind, so a single
        // view type serves all rows.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(FrameLayout(parent.context))
        override fun onBindViewHolder(holder: Holder, position: Int) {
            // Stops drags, motion and view animations on the reused frame, so the new row starts
            // opaque and unshifted.
            replyDrag?.cancelFor(holder.frame)
            motion.cancelFor(holder.frame)
            holder.frame.animate().cancel()
            holder.frame.alpha = 1f
            holder.frame.translationY = 0f
            holder.frame.removeAllViews()
            holder.frame.addView(rowFactory(getItem(position)))
        }
        override fun onViewRecycled(holder: Holder) {
            replyDrag?.cancelFor(holder.frame)
            motion.cancelFor(holder.frame)
            holder.frame.animate().cancel()
            holder.frame.translationY = 0f
            holder.frame.removeAllViews()
        }
        override fun onViewDetachedFromWindow(holder: Holder) {
            replyDrag?.cancelFor(holder.frame)
            motion.cancelFor(holder.frame)
            holder.frame.animate().cancel()
            holder.frame.translationY = 0f
        }
    }

    init {
        layoutManager = manager
        adapter = rows
        // Without an item animator, changes apply instantly. The only entrance effects are motion
        // and the slide-in inside submit.
        itemAnimator = null
        clipToPadding = false
        // The swipe controller exists only when onReply is given. Its animation gate also respects
        // the system animator setting.
        if (onReply != null) replyDrag = ReplySwipeController(
            timelineView = this,
            rowAtChild = { child -> rows.currentList.getOrNull(getChildAdapterPosition(child)) },
            animationsEnabled = { animationsEnabled && ValueAnimator.areAnimatorsEnabled() },
            reply = onReply,
            onCommittedDrag = motion::cancel,
        )
        // Sets 8dp of padding on every side. With clipToPadding off, rows can draw into that
        // padding.
        val spacing = (8 * resources.displayMetrics.density).toInt()
        setPadding(spacing, spacing, spacing, spacing)
        addOnScrollListener(object : OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // A user scroll sets followTail to whether the list can no longer scroll downward.
                if (!restoring && dy != 0) followTail = !canScrollVertically(1)
            }
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState != SCROLL_STATE_IDLE) motion.cancel()
                if (newState == SCROLL_STATE_DRAGGING) replyDrag?.cancel()
                // A user drag cancels any programmatic positioning still in progress and ends
                // restoring, so the finger's position wins.
                if (newState == SCROLL_STATE_DRAGGING) {
                    invalidatePositionCompletion()
                    restoring = false
                }
                // When the list settles, it saves the anchor and notifies onTail if at the bottom.
                // It asks for older rows once position 2 or earlier is visible. paging blocks
                // repeat requests until the next submit commit resets it.
                if (newState == SCROLL_STATE_IDLE && !restoring) {
                    followTail = !canScrollVertically(1)
                    saveAnchor(anchor())
                    if (followTail) onTail()
                    if (hasOlder && !paging && manager.findFirstVisibleItemPosition() <= 2) {
                        paging = true
                        loadOlder()
                    }
                }
            }
        })
    }

    /**
     * Only stores the anchor; the first submit applies it. A null value means follow the tail.
     */
    fun restore(value: TimelineAnchor?) {
        initialAnchor = value
        followTail = value?.tail ?: true
    }

    /**
     * Records the first visible row's id and server sequence, its top measured from the top
     * padding, and followTail. With no visible row, id and sequence are null.
     */
    fun anchor(): TimelineAnchor {
        val first = manager.findFirstVisibleItemPosition()
        val target = manager.findViewByPosition(first)
        val row = rows.currentList.getOrNull(first)
        return TimelineAnchor(
            id = row?.id,
            offset = (target?.top ?: paddingTop) - paddingTop,
            tail = followTail,
            sequence = row?.serverSequence,
        )
    }

    fun submit(values: List<TimelineRow>, jumpTarget: String? = null, restoreAnchor: TimelineAnchor? = null) {
        replyDrag?.cancel()
        if (restoreAnchor != null) {
            invalidatePositionCompletion()
            motion.cancel()
            followTail = restoreAnchor.tail
        }
        positionCompletion?.removeListener()
        positionCompletion = null
        val generation = ++submission
        val layoutGeneration = positionRevision
        // Precedence: the explicit restoreAnchor, then a still-unapplied pendingPosition (so quick
        // successive submits keep the first intent), then the current anchor once initialized, and
        // otherwise the restored anchor or the tail.
        val intendedPosition = restoreAnchor ?: pendingPosition ?: if (initialized) {
            anchor()
        } else {
            initialAnchor ?: TimelineAnchor(id = null, offset = 0, tail = true, sequence = null)
        }
        pendingPosition = intendedPosition
        val previousLast = rows.currentList.lastOrNull()?.id
        val nextLast = values.lastOrNull()?.id
        // True only if the new last id appears nowhere in the old list, so reordering existing
        // rows does not count as a new tail event.
        val newTailEvent = nextLast != null && rows.currentList.none { it.id == nextLast }
        restoring = true
        rows.submitList(values) {
            if (generation != submission) return@submitList
            initialized = initialized || values.isNotEmpty()
            // A drag or jump happened after this submit began. Rather than apply intendedPosition,
            // it re-applies whatever pendingPosition that jump set, tail first, and otherwise ends
            // restoring.
            if (layoutGeneration != positionRevision) {
                paging = false
                pendingPosition?.takeIf(TimelineAnchor::tail)?.let {
                    jumpToLatest()
                    return@submitList
                }
                pendingPosition?.id?.let { pending ->
                    if (jumpTo(pending)) return@submitList
                }
                restoring = false
                return@submitList
            }
            followTail = intendedPosition.tail
            // Index of the first row whose contains accepts the anchor id.
            val exact = values.indexOfFirst { it.contains(intendedPosition.id) }
            // If the id is gone, the nearest serverSequence is used and rows without one are
            // skipped. For key 10, sequences 8 and 12 tie at distance 2, and the tie-breaker
            // prefers 12 because it is at or after the key. No candidate gives -1.
            val anchored = if (exact >= 0 || intendedPosition.tail || intendedPosition.sequence == null) {
                exact
            } else {
                val key = intendedPosition.sequence
                values.indices
                    .filter { values[it].serverSequence != null }
                    .minWithOrNull(
                        compareBy<Int> { abs(values[it].serverSequence!! - key) }
                            .thenComparing(Comparator { left, right ->
                                val leftNewer = values[left].serverSequence!! >= key
                                val rightNewer = values[right].serverSequence!! >= key
                                compareValues(if (leftNewer) 0 else 1, if (rightNewer) 0 else 1)
                            })
                    ) ?: -1
            }
            // The tail takes priority. Otherwise the matched row is restored at its saved offset,
            // and with no match the position is left as laid out.
            if (intendedPosition.tail && values.isNotEmpty()) scrollToPosition(values.lastIndex)
            else if (anchored >= 0) manager.scrollToPositionWithOffset(anchored, intendedPosition.offset)
            paging = false
            afterPositionLayout {
                restoring = false
                // motion.start is attempted only when this returns a transition and the last row
                // contains a MessageItemView.
                val transition = entrance.consumeDisplayed(values.map(TimelineRow::id), values.lastOrNull()?.id)
                var windowWasRestored = false
                // A successful jump saves its own anchor when it settles, so the save below is
                // skipped.
                if (jumpTarget != null && jumpTo(jumpTarget)) windowWasRestored = true
                else if (intendedPosition.tail && values.isNotEmpty()) {
                    val target = manager.findViewByPosition(values.lastIndex)
                    val bubble = target?.findTextBubble()
                    val moved = animationsEnabled && transition != null && bubble != null &&
                        motion.start(bubble, transition)
                    // Fallback slide-in used only when motion did not run, the old list was
                    // non-empty and the last row is new: it starts 12dp below and eases to 0 over
                    // 250ms.
                    if (animationsEnabled && ValueAnimator.areAnimatorsEnabled() &&
                        !moved && previousLast != null && newTailEvent
                    ) manager.findViewByPosition(values.lastIndex)?.let {
                        val distance = 12 * it.resources.displayMetrics.density
                        it.animate().cancel()
                        it.alpha = 1f
                        it.translationY = distance
                        it.animate()
                            .translationY(0f)
                            .setDuration(250)
                            .setInterpolator(PathInterpolator(0.2f, 0.01f, 0.28f, 0.91f))
                            .start()
                    }
                    if (!canScrollVertically(1)) onTail()
                }
                if (!windowWasRestored && values.isNotEmpty()) saveAnchor(anchor())
            }
        }
    }

    /**
     * Returns false and changes nothing when no row contains the id. Otherwise it pins that row at
     * the top with offset 0 and saves the anchor once layout settles.
     */
    fun jumpTo(id: String): Boolean {
        val index = rows.currentList.indexOfFirst { it.contains(id) }
        if (index < 0) return false
        invalidatePositionCompletion()
        followTail = false
        restoring = true
        pendingPosition = TimelineAnchor(id = id, offset = 0, tail = false, sequence = null)
        manager.scrollToPositionWithOffset(index, 0)
        afterPositionLayout {
            restoring = false
            saveAnchor(anchor())
        }
        return true
    }

    /**
     * Scrolls to the last row and stays in restoring until the next settled frame. An empty list
     * saves no anchor.
     */
    fun jumpToLatest() {
        invalidatePositionCompletion()
        followTail = true
        restoring = true
        pendingPosition = TimelineAnchor(id = null, offset = 0, tail = true, sequence = null)
        if (rows.itemCount > 0) scrollToPosition(rows.itemCount - 1)
        afterPositionLayout {
            restoring = false
            if (rows.itemCount == 0) return@afterPositionLayout
            saveAnchor(anchor())
            if (followTail && !canScrollVertically(1)) onTail()
        }
    }

    /**
     * Makes every pending afterPositionLayout action and every in-flight submit commit callback
     * stale, and drops the pending position.
     */
    private fun invalidatePositionCompletion() {
        positionRevision++
        pendingPosition = null
        positionCompletion?.removeListener()
        positionCompletion = null
    }

    /**
     * Replaces any earlier pending action, so only the latest one runs. If this view or any
     * ancestor still has a layout requested, it re-arms for the next frame so the action sees
     * final positions. postInvalidateOnAnimation makes sure a pre-draw arrives.
     */
    private fun afterPositionLayout(action: () -> Unit) {
        positionCompletion?.removeListener()
        val layoutGeneration = positionRevision
        val generation = submission
        positionCompletion = doOnPreDraw {
            positionCompletion = null
            if (layoutGeneration != positionRevision || generation != submission || !isAttachedToWindow) return@doOnPreDraw
            var ancestor: View? = this
            while (ancestor != null) {
                if (ancestor.isLayoutRequested) {
                    afterPositionLayout(action)
                    return@doOnPreDraw
                }
                ancestor = ancestor.parent as? View
            }
            // Clearing this lets the layout manager resume re-anchoring.
            pendingPosition = null
            action()
        }
        postInvalidateOnAnimation()
    }

    fun isFollowingTail() = followTail

    // Depth-first search for the first message item's transition view.
    private fun View.findTextBubble(): View? {
        if (this is MessageItemView) return transitionView
        if (this is ViewGroup) {
            for (i in 0 until childCount) {
                getChildAt(i).findTextBubble()?.let { return it }
            }
        }
        return null
    }

    // Follows the tail for the message being sent and arms its entrance animation.
    fun prepareSend(eventId: String, source: Rect) {
        if (isAttachedToWindow) {
            followTail = true
            // Keeps a not-yet-applied restored anchor from sending the first list away from the
            // bottom.
            initialAnchor = initialAnchor?.copy(tail = true)
            if (animationsEnabled) entrance.arm(eventId, source)
        }
    }

    /**
     * Bumping submission makes in-flight commit callbacks return early. Visual state is reset so
     * the view can be reattached cleanly.
     */
    override fun onDetachedFromWindow() {
        invalidatePositionCompletion()
        replyDrag?.cancel()
        submission++
        entrance.clear()
        motion.cancel()
        forEach { child ->
            child.animate().cancel()
            child.translationY = 0f
            child.alpha = 1f
        }
        super.onDetachedFromWindow()
    }

    /**
     * A size change cancels any swipe, armed entrance and motion in progress.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        replyDrag?.cancel()
        entrance.clear()
        motion.cancel()
    }

    /**
     * Rows are the same item when their ids match, and unchanged when they compare equal.
     */
    internal object Diff : DiffUtil.ItemCallback<TimelineRow>() {
        override fun areItemsTheSame(old: TimelineRow, row: TimelineRow) = old.id == row.id
        override fun areContentsTheSame(old: TimelineRow, row: TimelineRow) = old == row
    }

    /**
     * Each frame fills the list's width and wraps its row's height.
     */
    private class Holder(val frame: FrameLayout) : RecyclerView.ViewHolder(frame) {
        init {
            frame.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        }
    }
}
