/*
 * Draws a bar waveform whose played part follows progress, and turns touch drags, D-pad keys and
 * accessibility actions into seek requests. Every seek path goes through commit, which clamps to
 * 0..1 and returns true only when onSeek does. The view never writes progress itself, so the owner
 * must set it after a seek. During a horizontal drag a private preview value is painted instead of
 * progress. cancelGesture clears the gesture whenever the view is disabled, detached or the
 * gesture ends.
 */
package com.belmeza.messenger.ui.chat

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.accessibility.AccessibilityNodeInfo
import com.belmeza.messenger.R
import kotlin.math.abs

/**
 * Audio-player waveform that behaves like an accessible SeekBar. Dragging
 * previews continuously and commits on release; the parent may scroll when
 * the gesture is vertical.
 */
internal class SeekableWaveformView(
    context: Context,
    private val levels: IntArray,
    private val activeColor: Int,
    private val inactiveColor: Int
) : View(context) {

    /**
     * Used only to size the 5-second key and accessibility step: 60000 ms gives 5000/60000 ≈
     * 0.083. At 0 or below the step is 0, so those seeks re-commit the current position.
     */
    var durationMs: Long = 0
    /**
     * Receives a fraction in 0..1, and its return value becomes the result of the touch-up, key or
     * accessibility event. While it is null, touch input is refused entirely.
     */
    var onSeek: ((Float) -> Boolean)? = null

    var progress: Float = 0f
        set(value) {
            field = value.coerceIn(0f, 1f)
            invalidate()
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Movement within this many pixels on both axes leaves the gesture undecided, so a tap is
     * neither a drag nor a scroll.
     */
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * True from ACTION_DOWN until the gesture ends or is handed to the parent. dragging becomes
     * true only after a horizontal move beyond slop.
     */
    private var tracking = false
    private var dragging = false
    private var downX = 0f
    private var downY = 0f
    /**
     * Shown while dragging but never passed to onSeek. Release recomputes the value from the up
     * position.
     */
    private var preview = 0f

    init {
        // Starts disabled: both onTouchEvent and commit check isEnabled, so the owner must enable
        // the view before any seek is accepted.
        isEnabled = false
        isFocusable = true
        isClickable = true
        contentDescription = context.getString(R.string.voice_seek_position)
    }

    /**
     * Clears both flags and lets the parent intercept again. invalidate repaints with progress
     * instead of preview.
     */
    private fun cancelGesture() {
        tracking = false
        dragging = false
        parent?.requestDisallowInterceptTouchEvent(false)
        invalidate()
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Without this, disabling mid-drag would leave dragging true and the preview painted.
        if (!enabled) cancelGesture()
    }

    override fun onDetachedFromWindow() {
        cancelGesture()
        super.onDetachedFromWindow()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A zero width would turn event.x / width into a non-finite fraction.
        if (!isEnabled || onSeek == null || width <= 0) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                tracking = true
                // Blocks parent interception at once, so the parent cannot take the moves before
                // the direction is decided.
                parent?.requestDisallowInterceptTouchEvent(true)
                dragging = false
                preview = progress
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (!tracking) return false
                val dx = abs(event.x - downX)
                val dy = abs(event.y - downY)
                // Vertical wins ties. With slop 8, dx = 10 and dy = 10, the gesture is handed to
                // the parent for scrolling and later moves are refused.
                if (!dragging && dy > slop && dy >= dx) {
                    cancelGesture()
                    return false
                }
                if (!dragging && dx > slop && dx > dy) {
                    dragging = true
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                if (dragging) {
                    // Maps linearly across the full width: x = 150 on a 300-pixel view previews
                    // 0.5.
                    preview = (event.x / width).coerceIn(0f, 1f)
                    invalidate()
                }
                return true
            }
            MotionEvent.ACTION_UP -> {
                if (!tracking) return false
                // The value comes from the up event, not from preview, so even a tap without a
                // drag seeks to the tapped spot.
                val value = (event.x / width).coerceIn(0f, 1f)
                // Cleared before onSeek runs, so a progress written by the callback is drawn
                // instead of the preview.
                cancelGesture()
                performClick()
                return commit(value)
            }
            // A second finger aborts the gesture without seeking.
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> {
                cancelGesture()
                return true
            }
            else -> return tracking
        }
    }

    /**
     * Reports the click as handled whatever super returns.
     */
    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    private fun commit(value: Float): Boolean {
        // Clamping lets steps past either end land on 0 or 1. A NaN from a missing accessibility
        // argument fails isFinite and never reaches onSeek.
        return isEnabled && value.isFinite() && onSeek?.invoke(value.coerceIn(0f, 1f)) == true
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        // Exposed as a float range of 0..100 percent. Click is removed, and the progress actions
        // below are added only while the view is enabled.
        info.className = "android.widget.SeekBar"
        info.removeAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK)
        info.setRangeInfo(
            AccessibilityNodeInfo.RangeInfo.obtain(
                AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_FLOAT, 0f, 100f, progress * 100
            )
        )
        if (isEnabled) {
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS)
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD)
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD)
        }
    }

    override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean {
        val step = if (durationMs > 0) 5_000f / durationMs else 0f
        return when (action) {
            AccessibilityNodeInfo.ACTION_SCROLL_FORWARD -> commit(progress + step)
            AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD -> commit(progress - step)
            AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.id -> {
                val value = arguments
                    ?.getFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, Float.NaN)
                // The argument uses the same percent scale as the range info, so 50 commits 0.5.
                // Null arguments give false.
                value != null && commit(value / 100f)
            }
            else -> super.performAccessibilityAction(action, arguments)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val step = if (durationMs > 0) 5_000f / durationMs else 0f
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> commit(progress - step)
            KeyEvent.KEYCODE_DPAD_RIGHT -> commit(progress + step)
            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onDraw(canvas: Canvas) {
        // Draws at most 42 bars. Longer level arrays are sampled, and shorter ones get one bar per
        // level.
        val visibleLevels = minOf(42, levels.size)
        if (visibleLevels == 0) return
        val density = resources.displayMetrics.density
        val gapPx = 2f * density
        // Bars share the width left after the 2dp gaps, capped at 4dp, and left centres the group.
        // If the gaps exceed the width, barWidth clamps to 0.
        val barWidth = ((width - gapPx * (visibleLevels - 1)) / visibleLevels).coerceIn(0f, 4f * density)
        val left = (width - (barWidth * visibleLevels + gapPx * (visibleLevels - 1))) / 2f
        val maxHeight = minOf(height.toFloat(), 22f * density)
        val shownProgress = if (dragging) preview else progress
        for (index in 0 until visibleLevels) {
            // With 84 levels and 42 bars, bar i reads levels[2i]. Level values are clamped to
            // 0..31.
            val source = levels[index * levels.size / visibleLevels].coerceIn(0, 31)
            // Level 31 gives the full maxHeight. Level 0 gives 5/36 ≈ 14%, which is raised to the
            // 20% floor.
            val barHeight = ((source + 5f) / 36f * maxHeight).coerceAtLeast(maxHeight * 0.2f)
            val x = left + index * (barWidth + gapPx)
            // A bar is active when its centre is at or before the shown progress. With 42 bars and
            // 0.5, bar 20 (20.5/42 ≈ 0.488) is active and bar 21 (≈ 0.512) is not.
            paint.color = if ((index + 0.5f) / visibleLevels <= shownProgress) activeColor else inactiveColor
            canvas.drawRoundRect(
                x,
                (height - barHeight) / 2f,
                x + barWidth,
                (height + barHeight) / 2f,
                3f * density,
                3f * density,
                paint
            )
        }
    }
}
