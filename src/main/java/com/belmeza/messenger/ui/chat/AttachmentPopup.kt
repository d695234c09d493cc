/*
 * Shows the attachment menu in a focusable PopupWindow beside an anchor view, placed above it when
 * there is room and below otherwise, and reports the tapped type through onSelect. show() computes
 * the bounds, opens the window, adds a global layout listener on the anchor's root to re-place it
 * and an attach listener that closes it when the anchor detaches, then starts a scale-in on the
 * next frame. dismiss() plays a short exit animation before finishDismiss really closes the
 * window, while dismissImmediately() skips the animation. A generation counter, bumped on each
 * show and each real close, lets posted callbacks and end actions from an earlier showing see that
 * they are stale. The window's dismiss listener resets transforms, removes both listeners and
 * calls onDismiss.
 */
package com.belmeza.messenger.ui.chat

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.PopupWindow
import android.widget.ScrollView
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class AttachmentPopup(
    context: Context,
    palette: ChatPalette,
    private val onSelect: (Int) -> Unit,
    private val onDismiss: () -> Unit = {},
    private val animationsEnabled: () -> Boolean = { true }
) {
    private val density = context.resources.displayMetrics.density
    // The selected and exiting checks stop a second tap during the exit animation from firing
    // onSelect twice. The popup starts closing before the callback runs.
    private val menu = AttachmentMenuView(context, palette) { type ->
        if (!selected && !exiting) {
            selected = true
            dismiss()
            onSelect(type)
        }
    }
    private val content = ScrollView(context).apply {
        isFillViewport = false
        isVerticalScrollBarEnabled = true
        // Clips the menu to the rounded outline of the background drawable.
        clipToOutline = true
        setPadding(dp(1), dp(1), dp(1), dp(1))
        background = GradientDrawable().apply {
            setColor(palette.raised)
            cornerRadius = dp(12).toFloat()
            setStroke(dp(1), palette.divider)
        }
        addView(menu)
    }
    // A background drawable with outside touch enabled lets outside taps call dismiss, which
    // MenuWindow routes to the animated path.
    private val window = MenuWindow().apply {
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        isOutsideTouchable = true
        isClippingEnabled = true
        // From Q on, the window is laid out in screen coordinates. calculateBounds subtracts the
        // visible frame origin only on older versions to match.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) setIsLaidOutInScreen(true)
        elevation = dp(12).toFloat()
        inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
        softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING or
            WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED
        animationStyle = 0
        // Runs on every real close, whether animated or immediate. Bumping generation here
        // invalidates any pending posted entry animation.
        setOnDismissListener {
            generation++
            resetMotion()
            exiting = false
            removeListeners()
            anchor = null
            onDismiss()
        }
    }
    private var anchor: View? = null
    private var observedRoot: View? = null
    // Last bounds given to the window, so updatePosition can skip calls that change nothing.
    private var position = Rect()
    private var selected = false
    private var exiting = false
    private var generation = 0
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { updatePosition() }
    private val attachListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(view: View) = Unit
        // Closes without animation once the anchor leaves its window, since the popup can no
        // longer be placed against it.
        override fun onViewDetachedFromWindow(view: View) = dismissImmediately()
    }

    val isShowing: Boolean get() = window.isShowing

    init {
        // Each menu row closes the popup on Escape key-up and consumes that event. Other keys pass
        // through.
        for (index in 0 until menu.childCount) menu.getChildAt(index).setOnKeyListener { _, key, event ->
            if (key == KeyEvent.KEYCODE_ESCAPE && event.action == KeyEvent.ACTION_UP) {
                dismiss()
                true
            } else false
        }
    }

    fun show(anchor: View) {
        // showAtLocation needs the anchor's window token, so an anchor that is not attached is
        // ignored.
        if (!anchor.isAttachedToWindow || anchor.windowToken == null) return
        // Reshowing closes the previous showing at once. That also runs the dismiss listener,
        // including onDismiss, before the new state is set.
        if (isShowing) dismissImmediately()
        generation++
        selected = false
        exiting = false
        resetMotion()
        this.anchor = anchor
        val bounds = calculateBounds(anchor)
        position = bounds
        window.width = bounds.width()
        window.height = bounds.height()
        window.showAtLocation(anchor, Gravity.TOP or Gravity.LEFT, bounds.left, bounds.top)

        // Listening on the root rather than the anchor catches keyboard and window resizes that
        // move the visible frame.
        val root = anchor.rootView
        root.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        observedRoot = root
        anchor.addOnAttachStateChangeListener(attachListener)
        menu.getChildAt(0)?.requestFocus()
        val currentGeneration = generation
        // Posted so content has real width and height. The captured generation drops the work if
        // the popup was closed or reshown first.
        content.post {
            if (currentGeneration != generation || !isShowing || exiting) return@post
            val location = IntArray(2)
            anchor.getLocationOnScreen(location)
            // The pivot is the anchor's horizontal centre in content coordinates, clamped to the
            // content. For example, anchor x=100, width 40, bounds.left 80 gives 100+20-80=40.
            content.pivotX = (location[0] + anchor.width / 2f - bounds.left)
                .coerceIn(0f, content.width.toFloat())
            // A popup above the anchor grows from its bottom edge, and one below grows from its
            // top edge.
            content.pivotY = if (bounds.bottom <= location[1]) content.height.toFloat() else 0f
            if (motionEnabled()) {
                content.scaleX = 0.88f
                content.scaleY = 0.88f
                // The content starts 12dp toward the anchor (down when above it, up when below)
                // and slides away from it while scaling to full size.
                content.translationY = if (content.pivotY > 0f) dp(12).toFloat() else -dp(12).toFloat()
                content.animate().scaleX(1f).scaleY(1f).translationY(0f).setDuration(180)
                    .setInterpolator(DecelerateInterpolator(2f)).start()
            }
        }
    }

    fun dismiss() {
        if (!isShowing || exiting) return
        exiting = true
        content.animate().cancel()
        // When motion is off or content is detached, no animation could run, so the window closes
        // at once.
        if (motionEnabled() && content.isAttachedToWindow) {
            val currentGeneration = generation
            content.animate().scaleX(0.92f).scaleY(0.92f)
                .translationY(if (content.pivotY > 0f) dp(8).toFloat() else -dp(8).toFloat())
                .setDuration(120).withEndAction {
                    // Finishes only if no newer show or immediate close happened and the exit is
                    // still pending.
                    if (generation == currentGeneration && exiting) window.finishDismiss()
                }.start()
        } else dismissImmediately()
    }

    fun dismissImmediately() {
        // Bumped first so an exit end action still in flight sees a stale generation and does
        // nothing.
        generation++
        resetMotion()
        window.finishDismiss()
    }

    // For use when animation settings may have changed. If motion is now off, a running exit
    // completes at once; otherwise any scale or offset snaps to rest.
    fun refreshMotionPolicy() {
        if (motionEnabled()) return
        if (exiting) dismissImmediately() else resetMotion()
    }

    // Motion needs both the caller's setting and the system animator setting, which is false when
    // the animator duration scale is zero.
    private fun motionEnabled(): Boolean =
        animationsEnabled() && android.animation.ValueAnimator.areAnimatorsEnabled()

    private fun resetMotion() {
        // Clears the listener and end action on the view's shared animator so later animations
        // don't inherit them, then cancels it.
        content.animate().setListener(null).withEndAction(null).cancel()
        content.scaleX = 1f
        content.scaleY = 1f
        content.translationY = 0f
    }

    private fun updatePosition() {
        val anchor = anchor ?: return
        if (!isShowing) return
        val bounds = calculateBounds(anchor)
        // Global layout fires often, so unchanged bounds skip the window update.
        if (bounds == position) return
        position = bounds
        window.update(bounds.left, bounds.top, bounds.width(), bounds.height())
    }

    private fun calculateBounds(anchor: View): Rect {
        // The visible display frame excludes system bars and the keyboard. An 8dp inset is kept
        // inside it on every side.
        val visible = Rect().also { anchor.getWindowVisibleDisplayFrame(it) }
        val inset = dp(8)
        val left = visible.left + inset
        val top = visible.top + inset
        // The max keeps at least a 1px area even when the frame is smaller than the insets.
        val right = max(left + 1, visible.right - inset)
        val bottom = max(top + 1, visible.bottom - inset)
        // The width is capped at 244dp. Measuring with that exact width and an unspecified height
        // gives the menu's natural height.
        val width = min(dp(244), right - left)
        content.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val anchorLocation = IntArray(2).also { anchor.getLocationOnScreen(it) }
        val roomAbove = (anchorLocation[1] - inset - top).coerceAtLeast(0)
        val roomBelow = (bottom - anchorLocation[1] - anchor.height - inset).coerceAtLeast(0)
        // Above wins if its room fits the content or 80dp, whichever is smaller, or is at least
        // the room below. E.g. content 300px, 80dp=200px, roomAbove 250 gives above even when
        // roomBelow is 600.
        val above = roomAbove >= min(content.measuredHeight, dp(80)) || roomAbove >= roomBelow
        // Taller content scrolls. The height is at least 1.
        val availableHeight = min(if (above) roomAbove else roomBelow, bottom - top).coerceAtLeast(1)
        val height = min(content.measuredHeight, availableHeight)
        // In RTL the popup's right edge lines up with the anchor's right edge.
        val preferredX = if (anchor.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            anchorLocation[0] + anchor.width - width
        } else anchorLocation[0]
        // width never exceeds right-left, so this range is never empty.
        val x = preferredX.coerceIn(left, right - width)
        val y = if (above) anchorLocation[1] - inset - height else anchorLocation[1] + anchor.height + inset
        // Pulls the popup back inside the frame when the chosen side was too small.
        val clampedY = y.coerceIn(top, bottom - height)
        // Before Q the popup is positioned relative to the visible frame, not the screen
        val xOffset = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) visible.left else 0
        val yOffset = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) visible.top else 0
        return Rect(x - xOffset, clampedY - yOffset, x + width - xOffset, clampedY + height - yOffset)
    }

    private fun removeListeners() {
        // Removing from a dead ViewTreeObserver throws, hence the isAlive check.
        observedRoot?.viewTreeObserver?.takeIf { it.isAlive }?.removeOnGlobalLayoutListener(layoutListener)
        observedRoot = null
        // anchor itself is nulled afterwards by the dismiss listener.
        anchor?.removeOnAttachStateChangeListener(attachListener)
    }

    private fun dp(value: Int): Int = (value * density).roundToInt()

    // Created focusable so rows get key events. Back and outside touches call dismiss(), which
    // goes to the animated path; only finishDismiss really closes the window.
    private inner class MenuWindow : PopupWindow(content, 0, 0, true) {
        override fun dismiss() = this@AttachmentPopup.dismiss()
        fun finishDismiss() = super.dismiss()
    }
}
