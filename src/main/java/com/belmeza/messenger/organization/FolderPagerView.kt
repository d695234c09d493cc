/*
 * Shows a row of tabs above a page area, where tapping a tab or swiping horizontally on the tab
 * row moves between pages, either animated or at once. A drag sets a neighbouring target and a 0–1
 * fraction, and arrange() uses them to place the current and target pages side by side with
 * translationX and to slide the indicator. settle() then either commits the target, reporting it
 * through onSelected before any animation starts, or springs back. Pages are created lazily
 * through makePage, kept in a least-recently-used cache of about three, and handed to
 * onPageEvicted when dropped.
 */
package com.belmeza.messenger.organization

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.abs

/** Tab rail above a swipeable page viewport that caches a few pages. */
class FolderPagerView(
    context: Context,
    private val accent: Int,
    private val foreground: Int,
    private val makePage: (String) -> View,
    private val onSelected: (String, View) -> Unit,
    private val motion: () -> Boolean,
    private val onPageEvicted: (String, View) -> Unit = { _, _ -> },
) : LinearLayout(context) {
    data class Tab(val id: String, val title: String)

    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    // Insertion order tracks recency: page() removes and re-inserts a key, so the first key is the
    // least recently used.
    private val pages = linkedMapOf<String, View>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accent }
    val viewport = FrameLayout(context)
    // Besides holding the tab views, this row is the surface that detects and drives swipe
    // gestures.
    val tabStrip: LinearLayout = object : LinearLayout(context) {
        init { orientation = HORIZONTAL }

        override fun dispatchDraw(canvas: Canvas) {
            super.dispatchDraw(canvas)
            // The indicator slides from tab index toward tab target; with from.left 0, to.left 100
            // and fraction 0.5 it starts at 50.
            val from = getChildAt(index) ?: return
            val to = getChildAt(target) ?: from
            val left = from.left + (to.left - from.left) * fraction
            val right = from.right + (to.right - from.right) * fraction
            canvas.drawRoundRect(left, height - dp(3f), right, height.toFloat(), dp(2f), dp(2f), paint)
        }

        override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
            // Scrollable tabs must keep ownership of their own touchscreen scrolling.
            val parentScroller = parent as? HorizontalScrollView
            // When the tabs overflow the scroller's inner width, swipes are not intercepted, so
            // the scroll view can still scroll the tabs.
            if (parentScroller != null && width > parentScroller.width - parentScroller.paddingLeft - parentScroller.paddingRight) return false
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // A new touch stops any running animation and snaps to the settled state
                    // before a new gesture is tracked.
                    cancelMotion()
                    downX = event.x; downY = event.y; dragging = false; rejected = false
                    parent.requestDisallowInterceptTouchEvent(true)
                }
                MotionEvent.ACTION_MOVE -> if (!rejected) {
                    val dx = event.x - downX
                    val dy = event.y - downY
                    // A mostly vertical move past slop gives up the gesture and lets ancestors
                    // take it.
                    if (abs(dy) > slop && abs(dy) > abs(dx)) {
                        rejected = true; parent.requestDisallowInterceptTouchEvent(false)
                    }
                    // Horizontal travel must exceed twice the vertical: with slop 8, dx 30 and dy
                    // 14 starts a drag, dx 30 and dy 16 does not.
                    if (abs(dx) > slop && abs(dx) > abs(dy) * 2) {
                        dragging = true; parent.requestDisallowInterceptTouchEvent(true); return true
                    }
                }
                // A second finger rejects the gesture but still claims it, so onTouchEvent sees
                // pointerCount > 1 and reverts.
                MotionEvent.ACTION_POINTER_DOWN -> {
                    rejected = true
                    parent.requestDisallowInterceptTouchEvent(false)
                    return true
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL,
                    -> parent.requestDisallowInterceptTouchEvent(false)
            }
            return false
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (event.pointerCount > 1 || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                rejected = true; settle(false); return true
            }
            when (event.actionMasked) {
                MotionEvent.ACTION_MOVE -> if (dragging && !rejected) {
                    val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
                    val signed = (event.x - downX) * if (rtl) -1f else 1f
                    // In LTR a leftward drag (signed < 0) moves toward the next tab; RTL mirrors
                    // this. From index 2, a -120 px drag on a 400 px viewport gives target 3 and
                    // fraction 0.3.
                    val direction = if (signed < 0f) 1 else -1
                    // At the first or last tab the target clamps back to index, so fraction stays
                    // 0.
                    target = (index + direction).coerceIn(0, tabs.lastIndex)
                    fraction = if (target != index) (abs(event.x - downX) / viewport.width.coerceAtLeast(1)).coerceIn(0f, 1f) else 0f
                    arrange()
                }
                // Commits once the drag reaches a quarter of the viewport width, for example 100
                // px on a 400 px viewport.
                MotionEvent.ACTION_UP -> settle(fraction >= 0.25f && !rejected)
            }
            return true
        }
    }
    private var tabs = emptyList<Tab>()
    private var index = 0
    private var target = 0
    // Destination already reported through onSelected while its animation still runs; cancelMotion
    // jumps to it.
    private var committed: Int? = null
    // Progress from index toward target, from 0 to 1.
    private var fraction = 0f
    private var animation: ValueAnimator? = null
    private var dragging = false
    private var rejected = false
    private var downX = 0f
    private var downY = 0f

    init {
        orientation = VERTICAL
        val scroller = HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            addView(tabStrip, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        addView(scroller, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52f).toInt()))
        addView(viewport, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        // Page offsets scale with the viewport width, so they are recomputed after every layout
        // change.
        viewport.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> arrange() }
    }

    fun submit(value: List<Tab>, selectedId: String) {
        // Empty lists or duplicate ids throw IllegalArgumentException.
        require(value.isNotEmpty() && value.map(Tab::id).distinct().size == value.size)
        cancelMotion()
        tabs = value
        // An unknown selectedId falls back to the first tab.
        index = value.indexOfFirst { it.id == selectedId }.coerceAtLeast(0)
        target = index
        (pages.keys - value.map { it.id }.toSet()).toList().forEach(::evict)
        tabStrip.removeAllViews()
        value.forEachIndexed { position, tab ->
            tabStrip.addView(TextView(context).apply {
                text = tab.title
                textSize = 15f
                gravity = Gravity.CENTER
                setTextColor(this@FolderPagerView.foreground)
                setPadding(dp(16f).toInt(), 0, dp(16f).toInt(), 0)
                minimumWidth = dp(64f).toInt()
                isFocusable = true
                isClickable = true
                // Each click listener keeps the position it had when submit built the row.
                setOnClickListener { select(position) }
            }, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        arrange()
        // onSelected fires on every submit, even if the selection did not change.
        onSelected(tabs[index].id, page(index))
    }

    fun select(position: Int) {
        // cancelMotion runs before the same-tab check, so tapping the current tab still stops a
        // swipe or animation.
        if (position !in tabs.indices) return
        cancelMotion()
        if (position == index) return
        target = position
        settle(true)
    }

    fun cachedPages(): Map<String, View> = pages.toMap()

    // Call this after the motion preference changes; turning it off snaps any running animation to
    // its end state.
    fun refreshMotionPolicy() { if (!motion()) cancelMotion() }

    // Returns the cached page or builds one with makePage, and marks it most recently used.
    private fun page(position: Int): View {
        val id = tabs[position].id
        val view = pages.remove(id) ?: makePage(id)
        pages[id] = view
        return view
    }

    private fun evict(id: String) {
        pages.remove(id)?.let {
            if (it.parent == viewport) viewport.removeView(it)
            onPageEvicted(id, it)
        }
    }

    private fun arrange() {
        if (tabs.isEmpty()) return
        // Holds one position when settled and two during motion; the filter below calls page(),
        // which also refreshes their recency.
        val visible = setOf(index, target)
        (0 until viewport.childCount).map(viewport::getChildAt).filterNot { child -> visible.any { page(it) === child } }
            .forEach(viewport::removeView)
        visible.forEach { position ->
            val view = page(position)
            // Only views without a parent are attached.
            if (view.parent == null) viewport.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            // Only the settled current page is exposed to accessibility; during motion both pages
            // are hidden from it.
            view.importantForAccessibility = if (position == index && fraction == 0f) IMPORTANT_FOR_ACCESSIBILITY_AUTO else IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            val direction = (if (target > index) 1 else -1) * if (layoutDirection == LAYOUT_DIRECTION_RTL) -1 else 1
            // LTR, index 0, target 1, fraction 0.25, width 400: the current page moves to -100 px
            // and the target to 300 px.
            val offset = if (position == index) -direction * fraction else direction * (1f - fraction)
            view.translationX = offset * viewport.width
        }
        // Keep at most three cached pages, evicting the least recently used ones that are not shown.
        while (pages.size > 3) evict(pages.keys.firstOrNull { key -> tabs[index].id != key && tabs[target].id != key } ?: break)
        // Tab selection state follows index, not target, so it changes only when a move is
        // finished.
        repeat(tabStrip.childCount) { tabStrip.getChildAt(it).isSelected = it == index }
        // Forces dispatchDraw to move the indicator.
        tabStrip.invalidate()
    }

    private fun settle(commit: Boolean) {
        dragging = false
        tabStrip.parent.requestDisallowInterceptTouchEvent(false)
        val destination = target
        val startFraction = fraction
        // Cleared before cancel, as in cancelMotion, so the old animator's end listener skips.
        animation?.let { running -> animation = null; running.cancel() }
        if (commit && destination != index) {
            // onSelected below fires at the start of the animation, while index still names the
            // old tab.
            committed = destination
            onSelected(tabs[destination].id, page(destination))
            // Scrolls the chosen tab to about a third of the view's width from the scroller's left
            // edge.
            tabStrip.getChildAt(destination)?.let { (tabStrip.parent as? HorizontalScrollView)?.smoothScrollTo(it.left - width / 3, 0) }
            // Without animation the selection is applied immediately.
            if (!motion() || !ValueAnimator.areAnimatorsEnabled() || !isAttachedToWindow) {
                index = destination
                committed = null
                target = index
                fraction = 0f
                arrange()
                return
            }
            arrange()
            // Continues from the drag's fraction, so a release at 0.4 animates from 0.4 to 1 over
            // 200 ms.
            animation = ValueAnimator.ofFloat(startFraction, 1f).apply {
                duration = 200L
                addUpdateListener { fraction = it.animatedValue as Float; arrange() }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animator: Animator) {
                        // The identity check ignores end callbacks from animators that were
                        // replaced or cancelled.
                        if (animation === animator) {
                            animation = null
                            index = destination
                            committed = null
                            target = index
                            fraction = 0f
                            arrange()
                        }
                    }
                })
                start()
            }
            return
        }
        // Reverting happens at once when motion is off, animators are disabled, or there is
        // nothing to undo.
        if (!motion() || !ValueAnimator.areAnimatorsEnabled() || startFraction <= 0f) {
            fraction = 0f
            target = index
            arrange()
            return
        }
        // Springs back from the current fraction to 0 over 160 ms, leaving index unchanged.
        animation = ValueAnimator.ofFloat(startFraction, 0f).apply {
            duration = 160L
            addUpdateListener { fraction = it.animatedValue as Float; arrange() }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animator: Animator) {
                    if (animation === animator) {
                        animation = null
                        fraction = 0f
                        target = index
                        arrange()
                    }
                }
            })
            start()
        }
    }

    // Nulling animation before cancel() makes its end listener skip, and applying committed keeps
    // a selection that was already reported.
    private fun cancelMotion() {
        val running = animation
        animation = null
        running?.cancel()
        committed?.let { index = it }
        committed = null
        fraction = 0f
        target = index
        dragging = false
        arrange()
    }

    // Detaching finishes any move at once, so no animator outlives the window.
    override fun onDetachedFromWindow() { cancelMotion(); super.onDetachedFromWindow() }
    private fun dp(value: Float) = value * resources.displayMetrics.density
}
