/*
 * Builds a horizontal top bar in which each method appends one child, so the order of calls sets
 * the start-to-end order. This is usually setBackAction, then setContent, then addAction. Back and
 * action views take fixed square slots, while the content view has weight 1 and takes whatever
 * width remains. Nothing removes earlier children, so repeating a call adds another view.
 */
package com.belmeza.messenger.ui.components.navigation

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.belmeza.messenger.AccessibleImageButton
import com.belmeza.messenger.R
import com.belmeza.messenger.ui.theme.PulseMetrics
import kotlin.math.roundToInt

/**
 * Compact detail top bar with a back button, a weighted content slot and fixed 48dp action slots.
 */
class LegacyDetailTopBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // Keeps the bar at least 64dp tall, whatever the content height.
        minimumHeight = dp(64)
        setPadding(dp(6), dp(6), dp(6), dp(6))
    }

    fun setBackAction(
        contentDescription: String,
        tintColor: Int,
        onBack: () -> Unit,
    ) {
        val ripple = TypedValue()
        // With resolveRefs true, the borderless ripple arrives as a resource id. A theme without
        // it leaves the id at 0, and the background is left unset.
        context.theme.resolveAttribute(
            android.R.attr.selectableItemBackgroundBorderless,
            ripple,
            true,
        )
        val button = AccessibleImageButton(context).apply {
            setImageResource(R.drawable.ic_pulse_back)
            // Mirrors the back arrow in right-to-left layouts.
            drawable.isAutoMirrored = true
            imageTintList = ColorStateList.valueOf(tintColor)
            scaleType = ImageView.ScaleType.FIT_CENTER
            this.contentDescription = contentDescription
            minimumWidth = dp(PulseMetrics.TOUCH_DP)
            minimumHeight = dp(PulseMetrics.TOUCH_DP)
            // 13dp of padding on each side leaves the icon a TOUCH_DP minus 26dp square, e.g. 22dp
            // in a 48dp slot.
            setPadding(dp(13), dp(13), dp(13), dp(13))
            if (ripple.resourceId != 0) setBackgroundResource(ripple.resourceId)
            setOnClickListener { onBack() }
        }
        addView(button, LayoutParams(dp(PulseMetrics.TOUCH_DP), dp(PulseMetrics.TOUCH_DP)))
    }

    fun setContent(
        view: View,
        startMarginDp: Int = 10,
        endMarginDp: Int = 6,
    ) {
        addView(
            view,
            LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
                marginStart = dp(startMarginDp)
                marginEnd = dp(endMarginDp)
            },
        )
    }

    fun addAction(
        view: View,
        startMarginDp: Int = 6,
    ) {
        addView(
            view,
            LayoutParams(dp(PulseMetrics.TOUCH_DP), dp(PulseMetrics.TOUCH_DP)).apply {
                // Only a start margin is set, which spaces each action from the view before it.
                marginStart = dp(startMarginDp)
            },
        )
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()
}
