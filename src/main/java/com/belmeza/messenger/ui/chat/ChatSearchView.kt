/*
 * Builds a rounded search field: an EditText with a leading search icon, plus a clear button
 * overlaid at its end. The text watcher shows or hides the clear button, popping it in with a
 * scale animation when motion is allowed. Focus changes drive `updateSurface`, which animates the
 * shared `radius` field and has `paintSurface` redraw the background. Motion is used only when the
 * `animationsEnabled` lambda and the system animator setting both allow it and the view is
 * attached; otherwise values snap to their targets.
 */
package com.belmeza.messenger.ui.chat

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import com.belmeza.messenger.AccessibleImageButton
import com.belmeza.messenger.R
import com.belmeza.messenger.ui.theme.PulseMetrics
import com.belmeza.messenger.ui.theme.PulsePalette
import com.belmeza.messenger.ui.theme.pulseTouchBackground

class ChatSearchView(context: Context, private val palette: PulsePalette) : FrameLayout(context) {
    val input = EditText(context)
    val clearButton = AccessibleImageButton(context)

    /**
     * The current corner radius, shared by updateSurface and paintSurface; it can sit between 12
     * and 16 dp while an animation runs.
     */
    private var radius = dp(12).toFloat()
    private var surfaceAnimator: ValueAnimator? = null
    /**
     * Read again on every change, so callers can switch motion off at any time.
     */
    var animationsEnabled: () -> Boolean = { true }

    init {
        minimumHeight = dp(PulseMetrics.TOUCH_DP)
        input.id = R.id.chats_search
        // The query is kept in the framework's saved view state.
        input.isSaveEnabled = true
        input.hint = context.getString(R.string.search_chats)
        input.contentDescription = input.hint
        input.textSize = 16f
        input.setTextColor(palette.text)
        input.setHintTextColor(palette.muted)
        input.isSingleLine = true
        input.minimumHeight = dp(PulseMetrics.TOUCH_DP)
        // The large end padding keeps typed text from running under the clear button overlaid at
        // the end.
        input.setPaddingRelative(dp(13), dp(6), dp(48), dp(6))
        input.setBackgroundColor(0)
        // mutate keeps the icon's tint and bounds from changing other users of the same drawable;
        // explicit bounds are needed because setCompoundDrawablesRelative uses them as given.
        requireNotNull(context.getDrawable(R.drawable.ic_pulse_search)).mutate().apply {
            setBounds(0, 0, dp(19), dp(19))
            input.setCompoundDrawablesRelative(this, null, null, null)
        }
        input.compoundDrawableTintList = ColorStateList.valueOf(palette.muted)
        input.compoundDrawablePadding = dp(8)
        input.setOnFocusChangeListener { _, _ -> updateSurface() }
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val empty = s.isNullOrBlank()
                // Worked out before visibility changes, so only a hidden-to-visible change plays
                // the pop-in.
                val appearing = !empty && clearButton.visibility != VISIBLE
                // Hiding the button cancels a pending scale animation and resets its scale.
                if (empty) {
                    clearButton.animate().cancel()
                    clearButton.scaleX = 1f
                    clearButton.scaleY = 1f
                }
                clearButton.visibility = if (empty) GONE else VISIBLE
                // The button grows from 0.65 to full size over 140 ms.
                if (appearing && motionEnabled()) {
                    clearButton.scaleX = 0.65f
                    clearButton.scaleY = 0.65f
                    clearButton.animate().scaleX(1f).scaleY(1f).setDuration(140).start()
                }
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })
        addView(input, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        clearButton.visibility = GONE
        clearButton.setImageResource(R.drawable.ic_pulse_close)
        clearButton.imageTintList = ColorStateList.valueOf(palette.muted)
        clearButton.setPadding(dp(15), dp(15), dp(15), dp(15))
        clearButton.contentDescription = context.getString(R.string.clear_search)
        clearButton.background = pulseTouchBackground(
            0,
            palette.accentSoft,
            dp(24),
        )
        // Clearing the text fires the watcher, which hides the button; focus then returns to the
        // input.
        clearButton.setOnClickListener { input.text.clear(); input.requestFocus() }
        addView(clearButton, LayoutParams(dp(PulseMetrics.TOUCH_DP), dp(PulseMetrics.TOUCH_DP), Gravity.END or Gravity.CENTER_VERTICAL))
        // Not yet attached here, so the surface is painted at once with the 12 dp radius.
        updateSurface()
    }

    private fun updateSurface() {
        // Any running animator is cancelled first so that two animators never write radius at
        // once.
        surfaceAnimator?.cancel()
        val target = dp(if (input.hasFocus()) 16 else 12).toFloat()
        if (!motionEnabled() || !isAttachedToWindow || radius == target) {
            radius = target
            paintSurface()
            return
        }
        // Starting from the current radius lets a reversed focus change continue from the midpoint
        // instead of jumping.
        surfaceAnimator = ValueAnimator.ofFloat(radius, target).apply {
            duration = 160
            addUpdateListener {
                radius = it.animatedValue as Float
                paintSurface()
            }
            start()
        }
    }

    private fun paintSurface() {
        // A new drawable is built on every frame; a focused field gets the panel colour and a 1 dp
        // accent stroke, and an unfocused one gets a zero-colour stroke.
        val shape = GradientDrawable().apply {
            cornerRadius = radius
            setColor(if (input.hasFocus()) palette.panel else palette.surface)
            setStroke(dp(1), if (input.hasFocus()) 0xFF3390EC.toInt() else 0)
        }
        // The 3 dp top and bottom inset shows the surface slightly shorter than the view's touch
        // height.
        background = InsetDrawable(shape, 0, dp(3), 0, dp(3))
    }

    /**
     * Stops both animations and leaves the button scale and surface radius at final values, so a
     * later reattach starts from a settled state.
     */
    override fun onDetachedFromWindow() {
        surfaceAnimator?.cancel()
        surfaceAnimator = null
        clearButton.animate().cancel()
        clearButton.scaleX = 1f
        clearButton.scaleY = 1f
        // While detached, snap to the focus-dependent radius instead of animating.
        radius = dp(if (input.hasFocus()) 16 else 12).toFloat()
        paintSurface()
        super.onDetachedFromWindow()
    }

    private fun motionEnabled() = animationsEnabled() && ValueAnimator.areAnimatorsEnabled()

    /**
     * The result is truncated to a whole pixel; 12 dp at density 2.75 gives 33 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
