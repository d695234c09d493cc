/*
 * Keeps a LinearLayout's child views in step with a list of rows and reuses each row's view while
 * its content string is unchanged. Each submit records where the current rows sit, rebuilds and
 * reorders the children, then waits for the next pre-draw pass. That pass restores the scroll so
 * one visible row keeps its screen offset, then slides the moved rows back from their old places.
 * The cache, the owner, the pending listener and the saved snapshot are shared state, and a new
 * owner resets all of them.
 */
package com.belmeza.messenger.ui.chatlist

import android.animation.ValueAnimator
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.PathInterpolator
import android.widget.LinearLayout
import android.widget.ScrollView

class StableChatList {
    /**
     * The id is the cache key, and create is called only when the id is new or its content string
     * differs from the cached one.
     */
    data class Row(val id: String, val content: String, val create: () -> View)

    private data class Cached(val content: String, val view: View)
    private data class Position(val top: Int, val bottom: Int, val animatedTop: Float)
    private data class BeforeLayout(val scroll: Int, val positions: Map<String, Position>)

    private val rows = linkedMapOf<String, Cached>()
    private var owner: LinearLayout? = null
    private var pending: ViewTreeObserver.OnPreDrawListener? = null
    /**
     * This snapshot lives from a submit until its pre-draw pass runs, so several submits within
     * one frame all animate from the first on-screen state.
     */
    private var beforeLayout: BeforeLayout? = null

    fun submit(
        container: LinearLayout,
        scroll: ScrollView?,
        items: List<Row>,
        animations: Boolean
    ) {
        require(items.map { it.id }.distinct().size == items.size) { "Duplicate conversation identifiers" }
        if (owner !== container) {
            owner?.let { previousOwner -> pending?.let { previousOwner.viewTreeObserver.removeOnPreDrawListener(it) } }
            rows.values.forEach { it.view.animate().cancel() }
            rows.clear()
            owner = container
            pending = null
            beforeLayout = null
        }

        // Same ids in the same order with the same contents means nothing changes, and any pending
        // listener is left running.
        if (rows.keys.toList() == items.map { it.id } && items.all { rows[it.id]?.content == it.content }) return

        pending?.let { container.viewTreeObserver.removeOnPreDrawListener(it) }
        pending = null

        // animatedTop adds the current translationY, so a row caught mid-slide starts its next
        // slide from where it is drawn.
        val before = beforeLayout ?: BeforeLayout(
            scroll?.scrollY ?: 0,
            rows.mapValues { (_, row) ->
                Position(row.view.top, row.view.bottom, row.view.top + row.view.translationY)
            }
        )
        beforeLayout = before
        val beforeScroll = before.scroll
        val beforePositions = before.positions
        val nextIdentifiers = items.mapTo(HashSet()) { it.id }
        // The first surviving row still visible keeps its on-screen offset after the relayout.
        val anchor = beforePositions.entries
            .firstOrNull { it.key in nextIdentifiers && it.value.bottom > beforeScroll }
        val anchorIdentifier = anchor?.key
        // For example, a row with top 400 and scroll 300 sits 100 pixels below the viewport top.
        val anchorOffset = anchor?.value?.let { it.top - beforeScroll } ?: 0
        // Offsets are reset before the relayout so that the new tops read in pre-draw are not
        // mixed with old slides.
        rows.values.forEach { row ->
            row.view.animate().cancel()
            row.view.translationY = 0f
        }

        rows.keys.filter { it !in nextIdentifiers }.forEach { identifier ->
            container.removeView(rows.remove(identifier)!!.view)
        }

        items.forEachIndexed { index, item ->
            val cached = rows[item.id]
            // A row whose content changed gets a fresh view but keeps its id's old position, so it
            // still slides.
            val view = if (cached != null && cached.content == item.content) {
                cached.view
            } else {
                cached?.let { container.removeView(it.view) }
                item.create().also { rows[item.id] = Cached(item.content, it) }
            }
            if (container.indexOfChild(view) != index) {
                if (view.parent === container) container.removeView(view)
                container.addView(view, index)
            }
        }
        // The cache is rebuilt in item order because the anchor search walks the entries in that
        // order.
        val ordered = items.associate { it.id to rows.getValue(it.id) }
        rows.clear()
        rows.putAll(ordered)

        val shouldAnimate = animations && ValueAnimator.areAnimatorsEnabled() && container.isShown
        val listener = object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // Returning true while a layout is still requested lets the frame draw and waits
                // for a later pass.
                val layoutStillChanging = pending === this && (
                    container.isLayoutRequested ||
                        scroll?.isLayoutRequested == true
                    )
                if (layoutStillChanging) {
                    container.invalidate()
                    return true
                }
                container.viewTreeObserver.removeOnPreDrawListener(this)
                // A newer submit has replaced this listener and will do the work.
                if (pending !== this) return true
                pending = null
                beforeLayout = null
                if (beforeScroll > 0 && anchorIdentifier != null) {
                    rows[anchorIdentifier]?.let { anchorRow ->
                        scroll?.scrollTo(0, (anchorRow.view.top - anchorOffset).coerceAtLeast(0))
                    }
                }
                val scrollDelta = (scroll?.scrollY ?: 0) - beforeScroll

                if (shouldAnimate) {
                    // Slide each kept row from its old position to the new one.
                    rows.forEach { (identifier, row) ->
                        val position = beforePositions[identifier] ?: return@forEach
                        // For example, an old top of 100, a new top of 300 and a scroll that grew
                        // by 50 give 100 - 300 + 50 = -150, which is the old screen spot.
                        val translation = position.animatedTop - row.view.top + scrollDelta
                        if (translation == 0f) return@forEach
                        row.view.translationY = translation
                        row.view.animate().translationY(0f)
                            .setDuration(250L)
                            .setInterpolator(PathInterpolator(.1992f, .0106f, .2792f, .9103f))
                            .start()
                    }
                }

                return true
            }
        }
        pending = listener
        container.viewTreeObserver.addOnPreDrawListener(listener)
        container.invalidate()
    }
}
