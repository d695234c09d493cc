/*
 * Draws a circular avatar by stacking two children in a FrameLayout: a full-size initials
 * TextView, with a small presence dot pinned to the bottom-end corner on top of it. Both children
 * are hidden from accessibility, so TalkBack reads only this view, which carries the initials as
 * its description and online status as its state description. The size comes from sizeDp, is
 * converted to pixels once, and is imposed in onMeasure.
 */
package com.belmeza.messenger.ui.components

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.belmeza.messenger.R
import com.belmeza.messenger.ui.theme.PulsePalette
import kotlin.math.roundToInt

/**
 * Fixed-size circular avatar showing text initials and an optional presence dot.
 * Text avatars are lightweight [TextView]s.
 */
class PulseAvatarView(
    context: Context,
    palette: PulsePalette,
    initials: String,
    sizeDp: Int = LIST_SIZE_DP,
) : FrameLayout(context) {

    /**
     * Converted once at construction, e.g. 46dp at density 2.0 gives 92px.
     */
    private val preferredSize = dp(sizeDp)
    private val presence = View(context).apply {
        visibility = GONE
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(0xFF2CA45C.toInt())
            // The border colour is read from the palette only here, so later palette changes do
            // not reach the dot.
            setStroke(dp(PRESENCE_BORDER_DP), palette.panel.toInt())
        }
    }

    var online: Boolean = false
        set(value) {
            // Skips redundant visibility and state-description updates when the value does not
            // change.
            if (field == value) return
            field = value
            presence.visibility = if (value) VISIBLE else GONE
            // Presence is visual-only; keep the avatar stable for TalkBack and announce status separately.
            ViewCompat.setStateDescription(
                this,
                if (value) context.getString(R.string.online) else null,
            )
        }

    init {
        // The initials become this view's description, which TalkBack reads, because both children
        // opt out of accessibility.
        contentDescription = initials
        addView(
            TextView(context).apply {
                text = initials
                // The size is in sp and does not scale with sizeDp, so the initials fill more of a
                // 38dp header avatar than of a 46dp list avatar.
                textSize = INITIALS_SP
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                gravity = Gravity.CENTER
                includeFontPadding = false
                setTextColor(Color.WHITE)
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(0xFF3390EC.toInt())
                }
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
        )
        addView(
            presence,
            LayoutParams(dp(PRESENCE_SIZE_DP), dp(PRESENCE_SIZE_DP), Gravity.BOTTOM or Gravity.END).apply {
                marginEnd = dp(PRESENCE_INSET_DP)
                bottomMargin = dp(PRESENCE_INSET_DP)
            },
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // resolveSize keeps the preferred size unless the parent limits it, e.g. 92px under
        // AT_MOST 80 gives 80. Width and height are resolved separately, so the oval can become
        // non-circular.
        val width = resolveSize(preferredSize, widthMeasureSpec)
        val height = resolveSize(preferredSize, heightMeasureSpec)
        // EXACTLY specs make the MATCH_PARENT initials child fill exactly the resolved size.
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
        )
    }

    /**
     * Rounds to the nearest pixel, e.g. 11dp at density 2.625 is 28.875, which becomes 29px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

    companion object {
        private const val INITIALS_SP = 14f
        private const val PRESENCE_BORDER_DP = 2
        private const val PRESENCE_INSET_DP = 1
        private const val PRESENCE_SIZE_DP = 11

        const val LIST_SIZE_DP = 46
        const val HEADER_SIZE_DP = 38
    }
}
