/*
 * A bottom-anchored dialog that shows a supplied content view under a drag handle. It slides up on
 * its first draw, slides down before closing, and can be dragged down to close. A generation
 * counter ties each deferred callback (the pre-draw entrance and the exit end action) to the cycle
 * that scheduled it, and show, detach, stop and immediate dismissal bump it so stale callbacks do
 * nothing. Touches reach handleDrag directly from the handle, or through the sheet's interception
 * once the scrolling child is at its top. performAction runs at most one action per showing and
 * then dismisses, and the immediate close restores focus to the view that held it when the sheet
 * opened.
 */
package com.belmeza.messenger.ui.chat

import android.animation.ValueAnimator
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.belmeza.messenger.R
import com.belmeza.messenger.ui.settings.CaptureProtection
import com.belmeza.messenger.ui.theme.PulseMetrics
import java.lang.ref.WeakReference
import kotlin.math.abs

internal class MotionActionSheet(
    context: Context,
    palette: ChatPalette,
    contentView: View,
    private val animationsEnabled: () -> Boolean = { true },
    private val scrollChild: View? = null
) : Dialog(context) {
    val sheet: LinearLayout = object : LinearLayout(context) {
        // Caps the sheet at 85% of the screen height.
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val limit = (resources.displayMetrics.heightPixels * 0.85f).toInt()
            val size = MeasureSpec.getSize(heightMeasureSpec)
            // With an UNSPECIFIED spec the incoming size is ignored; otherwise the smaller value
            // wins. For example, a 2000 px screen gives a limit of 1700, so an EXACTLY 1800 spec
            // becomes AT_MOST 1700.
            val bounded = if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) minOf(limit, size) else limit
            super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(bounded, MeasureSpec.AT_MOST)
            )
        }

        // Takes over a downward swipe once the scrollable child is at its top.
        override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
            val child = scrollChild
            // Without a scroll child, dragging can only start from the handle.
            if (exiting || child == null) return false
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.rawX
                    downY = event.rawY
                    // The down position is recorded even though DOWN still goes to the child, so a
                    // later MOVE can be measured from it.
                    dragStart = translationY
                }
                MotionEvent.ACTION_MOVE -> {
                    val vertical = event.rawY - downY
                    val slop = ViewConfiguration.get(context).scaledTouchSlop
                    // The gesture must use one pointer, move down past the touch slop and be more
                    // than twice as vertical as horizontal, and the child must be unable to scroll
                    // further up. With a slop of 16, dy 40 and dx 15 qualifies; dy 40 and dx 25
                    // does not, because 25 times 2 is 50.
                    if (event.pointerCount == 1 &&
                        vertical > slop &&
                        vertical > abs(event.rawX - downX) * 2 &&
                        !child.canScrollVertically(-1)
                    ) {
                        // Any running animation is stopped and its end action dropped before the
                        // sheet takes over the gesture.
                        animate().withEndAction(null).cancel()
                        dragging = true
                        return true
                    }
                }
            }
            return false
        }

        // After interception, the rest of the gesture goes to handleDrag, which never sees this
        // gesture's DOWN and relies on the downY and dragStart recorded above.
        override fun onTouchEvent(event: MotionEvent) =
            if (dragging) handleDrag(event) else super.onTouchEvent(event)
    }
    val dragHandle = FrameLayout(context)
    private var downX = 0f
    private var downY = 0f
    private var dragStart = 0f
    private var dragging = false
    private var exiting = false
    // Set by performAction so only one action runs per showing; a fresh show clears it.
    private var actionTaken = false
    // Bumped whenever pending animations and listeners must be ignored.
    private var generation = 0
    private var entrance: ViewTreeObserver.OnPreDrawListener? = null
    // Held weakly so the dialog does not keep the earlier focused view alive.
    private var initiatingFocus: WeakReference<View>? = null

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        sheet.orientation = LinearLayout.VERTICAL
        sheet.background = GradientDrawable().apply {
            setColor(palette.raised)
            // The radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left,
            // so only the top corners are rounded.
            cornerRadii = floatArrayOf(dp(22f), dp(22f), dp(22f), dp(22f), 0f, 0f, 0f, 0f)
        }
        // Children are clipped to the rounded background.
        sheet.clipToOutline = true
        dragHandle.contentDescription = context.getString(R.string.close)
        dragHandle.isFocusable = true
        dragHandle.isClickable = true
        // A click closes with the exit animation; handleDrag also routes short taps here through
        // performClick.
        dragHandle.setOnClickListener { dismiss() }
        dragHandle.addView(
            View(context).apply {
                background = GradientDrawable().apply {
                    setColor(palette.secondaryText)
                    cornerRadius = dp(2f)
                }
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            },
            FrameLayout.LayoutParams(dp(32f).toInt(), dp(4f).toInt(), Gravity.CENTER)
        )
        // The handle's touches are consumed by handleDrag, so its click fires only through the
        // performClick call there.
        dragHandle.setOnTouchListener { _, event -> handleDrag(event) }
        sheet.addView(
            dragHandle,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48f).toInt())
        )
        sheet.addView(
            contentView,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        )
        sheet.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) = Unit

            override fun onViewDetachedFromWindow(view: View) {
                // Detaching invalidates any pending exit end action and clears any entrance
                // listener or offset.
                generation++
                resetMotion()
            }
        })
        setContentView(sheet)
        setCanceledOnTouchOutside(true)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setGravity(Gravity.BOTTOM)
            // Setting windowAnimations to 0 disables the window's own transition, so only the
            // sheet's translation animates.
            attributes = attributes.apply { windowAnimations = 0 }
        }
    }

    override fun show() {
        var activityContext = context
        // Unwraps ContextWrapper layers to find the hosting Activity; the identity check stops at
        // a wrapper whose base is itself.
        while (activityContext is ContextWrapper && activityContext !is Activity) {
            val base = activityContext.baseContext
            if (base === activityContext) break
            activityContext = base
        }
        val activity = activityContext as? Activity
        CaptureProtection.dialog(this, activity?.window)
        // A repeat show while visible only cancels an exit in progress. Bumping generation makes
        // the pending end action from dismiss see a stale token, so the dialog stays open and
        // snaps back to rest.
        if (isShowing) {
            if (exiting) {
                generation++
                exiting = false
                actionTaken = false
                resetMotion()
            }
            return
        }
        // Captured before super.show, while the activity's focus is still on the view that opened
        // the sheet.
        initiatingFocus = activity
            ?.currentFocus
            ?.let(::WeakReference)
        generation++
        exiting = false
        actionTaken = false
        resetMotion()
        super.show()
        // The layout is set after super.show so the window spans the full width and wraps the
        // sheet's height.
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        // If the sheet is closed, reshown or has motion disabled before its first draw, onPreDraw
        // skips the slide.
        val token = generation
        val listener = object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                sheet.viewTreeObserver.removeOnPreDrawListener(this)
                entrance = null
                if (token == generation && isShowing && !exiting && motionEnabled()) {
                    // The sheet starts one measured height below rest at pre-draw time, so no
                    // frame shows it at rest before the slide.
                    sheet.translationY = sheet.height.toFloat()
                    sheet.animate()
                        .translationY(0f)
                        .setDuration(220L)
                        .setInterpolator(DecelerateInterpolator(2f))
                        .start()
                }
                return true
            }
        }
        entrance = listener
        sheet.viewTreeObserver.addOnPreDrawListener(listener)
    }

    fun performAction(action: () -> Unit) {
        // Ignored when hidden, exiting, or after an action already ran this showing, so a double
        // tap cannot run two actions.
        if (!isShowing || exiting || actionTaken) return
        actionTaken = true
        try {
            action()
        } finally {
            // The dialog dismisses even if the action throws; the exception still propagates.
            dismiss()
        }
    }

    override fun dismiss() {
        if (!isShowing || exiting) return
        exiting = true
        dragging = false
        sheet.animate().cancel()
        // Without motion, or when the sheet is not attached, the dialog closes at once.
        if (!motionEnabled() || !sheet.isAttachedToWindow) return dismissImmediately()
        val token = generation
        sheet.animate()
            .translationY(sheet.height.toFloat())
            .setDuration(PulseMetrics.MOTION_MS)
            .withEndAction { if (token == generation && exiting) dismissImmediately() }
            .start()
    }

    fun dismissImmediately() {
        // Invalidates any exit end action still pending from dismiss.
        generation++
        resetMotion()
        exiting = false
        super.dismiss()
        // Focus returns only if the view still exists and is attached, focusable and enabled.
        initiatingFocus?.get()
            ?.takeIf { it.isAttachedToWindow && it.isFocusable && it.isEnabled }
            ?.requestFocus()
        initiatingFocus = null
    }

    fun refreshMotionPolicy() {
        // While motion stays on nothing changes. With it off, a running exit finishes at once;
        // otherwise any offset, drag or pending entrance is cleared.
        if (motionEnabled()) return
        if (exiting) {
            dismissImmediately()
        } else {
            resetMotion()
        }
    }

    override fun onStop() {
        // Leaves no animation or listener running while the dialog is stopped.
        generation++
        resetMotion()
        super.onStop()
    }

    private fun handleDrag(event: MotionEvent): Boolean {
        // While exiting, touches are swallowed so a drag cannot fight the exit animation.
        if (exiting) return true
        // A second finger aborts the drag and sends the sheet back to rest.
        if (event.pointerCount > 1) {
            returnToRest()
            return true
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                sheet.animate().withEndAction(null).cancel()
                downY = event.rawY
                dragStart = sheet.translationY
                dragging = true
            }
            MotionEvent.ACTION_MOVE -> if (dragging) {
                // The offset is clamped between rest and fully hidden: with dragStart 0, a 50 px
                // downward move gives 50, and any upward move gives 0.
                sheet.translationY = (dragStart + event.rawY - downY).coerceIn(0f, sheet.height.toFloat())
            }
            MotionEvent.ACTION_UP -> if (dragging) {
                dragging = false
                val slop = ViewConfiguration.get(context).scaledTouchSlop
                when {
                    // Moving less than the slop counts as a tap on the handle, which dismisses.
                    abs(event.rawY - downY) < slop -> dragHandle.performClick()
                    // The threshold is the smaller of 96 dp and a quarter of the height. At
                    // density 2 with a 600 px height, min(192, 150) is 150, so releasing at 150 px
                    // or lower closes the sheet.
                    sheet.translationY >= minOf(dp(96f), sheet.height * 0.25f) -> dismiss()
                    else -> returnToRest()
                }
            }
            // CANCEL always returns to rest, even when no drag was recorded.
            MotionEvent.ACTION_CANCEL -> returnToRest()
        }
        return true
    }

    private fun returnToRest() {
        dragging = false
        sheet.animate().withEndAction(null).cancel()
        if (motionEnabled()) {
            sheet.animate()
                .translationY(0f)
                .setDuration(PulseMetrics.MOTION_MS)
                .setInterpolator(DecelerateInterpolator(2f))
                .start()
        } else {
            // Without motion the sheet snaps straight back.
            sheet.translationY = 0f
        }
    }

    private fun resetMotion() {
        dragging = false
        entrance?.let(sheet.viewTreeObserver::removeOnPreDrawListener)
        entrance = null
        // The listener and end action are cleared before cancel so that cancelling fires no stale
        // callbacks.
        sheet.animate().setListener(null).withEndAction(null).cancel()
        sheet.translationY = 0f
    }

    // Motion needs both the caller's flag and the system animator setting, which is off when the
    // animator duration scale is zero.
    private fun motionEnabled() = animationsEnabled() && ValueAnimator.areAnimatorsEnabled()

    private fun dp(value: Float) = value * context.resources.displayMetrics.density
}
