/*
 * Builds the chat bubble for one call event, with a round call icon beside a column holding the
 * title, the detail and the time. Every color comes from the palette: own events use the outgoing
 * colors, and a missed call switches the icon and the title to the danger color. The whole layout
 * is built once, in the constructor.
 */
package com.belmeza.messenger.ui.chat

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.belmeza.messenger.R

internal class CallEventView(context: Context, own: Boolean, title: String, detail: String, time: String, missed: Boolean, palette: ChatPalette) : LinearLayout(context) {
    init {
        orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(dp(10), dp(10), dp(10), dp(8))
        background = GradientDrawable().apply { setColor(if (own) palette.outgoing else palette.incoming); cornerRadius = dp(18).toFloat() }
        addView(ImageView(context).apply { setImageResource(if (missed) R.drawable.ic_phone_off else R.drawable.ic_pulse_phone); setColorFilter(if (missed) palette.danger else palette.accent); setPadding(dp(9), dp(9), dp(9), dp(9)); background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(palette.raised) } }, LayoutParams(dp(40), dp(40)))
        // The text column has width 0 and weight 1, so it fills whatever space the fixed 40dp icon
        // leaves.
        addView(LinearLayout(context).apply { orientation = VERTICAL; setPaddingRelative(dp(10), 0, 0, 0); addView(TextView(context).apply { text = title; textSize = 16f; setTextColor(if (missed) palette.danger else palette.text); setTypeface(typeface, Typeface.BOLD) }); addView(TextView(context).apply { text = detail; textSize = 12f; setTextColor(palette.secondaryText) }); addView(TextView(context).apply { textSize = 11f; text = time; gravity = Gravity.END; setTextColor(if (own) palette.outgoingMetadata else palette.incomingMetadata) }) }, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // Screen readers announce the three texts as one item.
        contentDescription = "$title, $detail, $time"
        minimumHeight = dp(60)
    }
    /**
     * Converts dp to pixels and truncates the result; for example, 10 at density 2.5 gives 25 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
