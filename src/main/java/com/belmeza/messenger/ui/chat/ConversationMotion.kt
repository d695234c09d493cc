/*
 * Animates a view from a source rectangle to its own place. A bitmap snapshot of the view is added
 * to the root overlay, and its bounds are moved from the source to the view's position over 250 ms
 * while the real view is hidden. Only one animation exists at a time: start cancels the previous
 * one. Ending or cancelling runs the same cleanup, which removes the ghost, shows the view again,
 * clears target and animator, and recycles the bitmap.
 */
package com.belmeza.messenger.ui.chat

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import androidx.core.graphics.createBitmap
import androidx.core.graphics.drawable.toDrawable
import androidx.core.view.isInvisible
import androidx.core.view.isVisible

internal class ConversationMotion(private val owner: ViewGroup) {
    private var animator: ValueAnimator? = null
    private var target: View? = null

    val active: Boolean get() = animator != null

    fun cancel() { animator?.cancel() }

    /**
     * Cancels when the animating view is the given view or sits anywhere inside it, found by
     * walking up the parent chain from target.
     */
    fun cancelFor(view: View) {
        var parent = target
        while (parent != null) {
            if (parent === view) {
                cancel()
                return
            }
            parent = parent.parent as? View
        }
    }

    /**
     * Returns false without animating, and leaves the view visible, if any check fails: an empty
     * source, a detached or zero-sized view, a view over two million pixels, animators disabled in
     * the system, or failure to snapshot.
     */
    fun start(view: View, source: Rect): Boolean {
        cancel()
        if (source.isEmpty || !view.isAttachedToWindow || view.width <= 0 ||
            view.height <= 0 || view.width.toLong() * view.height > 2_000_000L ||
            !ValueAnimator.areAnimatorsEnabled()
        ) return false
        val root = owner.rootView as? ViewGroup ?: return false
        // The overlay draws in root coordinates, so the view's screen position and the
        // screen-based source rectangle are both shifted by the root's screen origin.
        val rootOrigin = IntArray(2).also(root::getLocationOnScreen)
        val targetOrigin = IntArray(2).also(view::getLocationOnScreen)
        val finalBounds = Rect(
            targetOrigin[0] - rootOrigin[0],
            targetOrigin[1] - rootOrigin[1],
            targetOrigin[0] - rootOrigin[0] + view.width,
            targetOrigin[1] - rootOrigin[1] + view.height
        )
        val startBounds = Rect(source).apply { offset(-rootOrigin[0], -rootOrigin[1]) }
        val bitmap = try {
            createBitmap(view.width, view.height)
        } catch (_: OutOfMemoryError) {
            return false
        }
        try {
            view.draw(Canvas(bitmap))
        } catch (_: RuntimeException) {
            bitmap.recycle()
            return false
        }
        val ghost = bitmap.toDrawable(owner.resources).apply { bounds = startBounds }
        root.overlay.add(ghost)
        // Hidden rather than gone, so the layout keeps its space and the final bounds stay
        // correct.
        view.isInvisible = true
        target = view
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 250
            interpolator = PathInterpolator(0.2f, 0.01f, 0.28f, 0.91f)
            addUpdateListener {
                val t = it.animatedValue as Float
                ghost.setBounds(
                    mix(t, startBounds.left, finalBounds.left),
                    mix(t, startBounds.top, finalBounds.top),
                    mix(t, startBounds.right, finalBounds.right),
                    mix(t, startBounds.bottom, finalBounds.bottom)
                )
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    root.overlay.remove(ghost)
                    view.isVisible = true
                    target = null
                    // Clearing the field here keeps active false once cleanup has run, including
                    // after cancel.
                    this@ConversationMotion.animator = null
                    bitmap.recycle()
                }
            })
        }
        animator?.start()
        return true
    }

}

/**
 * Linear interpolation truncated toward zero: progress 0.5 from 10 to 31 gives 20.5, which becomes
 * 20.
 */
private fun mix(progress: Float, start: Int, end: Int): Int =
    (start + (end - start) * progress).toInt()
