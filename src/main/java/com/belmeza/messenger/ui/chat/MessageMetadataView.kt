/*
 * Builds the small row at the end of a chat bubble that shows the formatted metadata text and, for
 * the user's own messages, a delivery-state icon. Everything is set once in init from the given
 * MessagePresentation and colour, so a changed state needs a new view. The row is right-aligned
 * and vertically centred, with a 54 dp minimum width. It and its children are excluded from
 * accessibility.
 */
package com.belmeza.messenger.ui.chat

import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.belmeza.messenger.R

internal class MessageMetadataView(
    context: Context,
    presentation: MessagePresentation,
    metadataColor: Int,
) : LinearLayout(context) {
    private val leading = TextView(context)
    private val delivery = ImageView(context)

    init {
        minimumWidth = dp(54)
        orientation = HORIZONTAL
        gravity = Gravity.END or Gravity.CENTER_VERTICAL
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        leading.text = MessageMetadataFormatter.format(context, presentation).leadingText
        leading.textSize = 11f
        leading.setTextColor(metadataColor)
        leading.includeFontPadding = false
        // "tnum" asks for tabular figures, so every digit takes the same width.
        leading.fontFeatureSettings = "tnum"
        leading.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        addView(leading, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        // Messages from others get only the text, with no icon view added.
        if (presentation.own) {
            val icon =
                when (presentation.deliveryState) {
                    // Resource 0 sets no drawable, so the icon view is still added but shows
                    // nothing.
                    DeliveryState.NONE -> 0
                    DeliveryState.PENDING -> R.drawable.ic_delivery_pending
                    DeliveryState.SENT -> R.drawable.ic_delivery_sent
                    // DELIVERED and READ share one icon, so this row does not tell them apart.
                    DeliveryState.DELIVERED,
                    DeliveryState.READ
                    -> R.drawable.ic_pulse_check
                    DeliveryState.FAILED -> R.drawable.ic_delivery_failed
                }
            delivery.setImageResource(icon)
            delivery.imageTintList = ColorStateList.valueOf(metadataColor)
            delivery.scaleType = ImageView.ScaleType.FIT_CENTER
            delivery.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            addView(delivery, LayoutParams(dp(18), dp(12)).apply { marginStart = dp(3) })
        }
    }

    /**
     * Truncates rather than rounds: 54 at density 2.75 gives 148.5, which becomes 148 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
