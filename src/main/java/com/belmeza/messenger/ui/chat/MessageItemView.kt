package com.belmeza.messenger.ui.chat

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.belmeza.messenger.R
import com.belmeza.messenger.ui.theme.AppearancePreferences
import com.belmeza.messenger.ui.theme.applyMessageTextSize
import com.belmeza.messenger.ui.theme.observeChatAppearance

/**
 * One message row: a bubble, cornered by its place in its group, holding the sender (first
 * incoming message of a group, when [sender] is given), the reply preview, the text and the
 * metadata strip. The bubble is the [transitionView] that the send flight lands on.
 */
internal class MessageItemView(
    context: Context,
    presentation: MessagePresentation,
    previous: MessagePresentation?,
    next: MessagePresentation?,
    sender: String?,
    palette: ChatPalette,
    onOpenReply: (() -> Unit)? = null,
    onQuote: ((ReplyQuoteSelection, String) -> Unit)? = null,
    richBody: View? = null,
) : FrameLayout(context) {
    val transitionView = LinearLayout(context)

    init {
        val position = ChatGrouping.position(previous, presentation, next)
        // The top gap depends on how this message groups with the previous one.
        setPadding(0, dp(ChatGrouping.spacingBefore(previous, presentation)), 0, 0)
        transitionView.orientation = LinearLayout.VERTICAL
        transitionView.setPadding(dp(10), dp(6), dp(10), dp(5))
        val appearance = AppearancePreferences(context).load()
        // The bubble is built here and again whenever the appearance changes, so its colour and
        // corners follow the same rule both times.
        fun bubble(radiusDp: Float) = GradientDrawable().apply {
            setColor(if (presentation.own) palette.outgoing else palette.incoming)
            // Corners are given by logical side and turned into physical radii, mirrored in RTL
            // layouts.
            cornerRadii = ChatGrouping.corners(position, presentation.own, radiusDp).physicalRadii(
                resources.displayMetrics.density,
                resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL,
            )
        }
        transitionView.background = bubble(appearance.radiusDp)
        // The row is read as one item through its content description.
        transitionView.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        // The sender is named only on the first or only message of an incoming group.
        val showSender = !presentation.own && sender != null &&
            (position == GroupPosition.SINGLE || position == GroupPosition.FIRST)
        if (showSender) transitionView.addView(TextView(context).apply {
            text = sender
            textSize = 13f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(palette.accent)
        })
        presentation.replyPreview?.let { preview ->
            transitionView.addView(TextView(context).apply {
                text = preview
                textSize = 13f
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                setTextColor(palette.secondaryText)
                setPaddingRelative(dp(8), dp(2), dp(6), dp(2))
                background = GradientDrawable().apply { setColor(palette.raised); cornerRadius = dp(6).toFloat() }
                // The preview takes taps only when there is a reply to open.
                if (onOpenReply != null) {
                    contentDescription = context.getString(R.string.open_replied_message)
                    setOnClickListener { onOpenReply() }
                }
            }, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(4) })
        }
        // Deleted and unsupported messages show fixed text instead of the body, and that text is
        // also read out.
        val body = when (presentation.kind) {
            MessageKind.DELETED -> context.getString(R.string.message_deleted)
            MessageKind.UNSUPPORTED -> context.getString(R.string.message_unsupported_content)
            else -> presentation.body
        }
        val bodyView = TextView(context).apply {
            text = body
            applyMessageTextSize(appearance.textSp)
            // The deleted style follows presentation.deleted, not kind.
            setTextColor(if (presentation.deleted) palette.secondaryText else palette.text)
            if (presentation.deleted) setTypeface(typeface, Typeface.ITALIC)
            // Selected text can be quoted; a long press still opens the row's actions.
            if (onQuote != null) {
                ReplyQuoteActionMode.install(this, onQuote)
                // The long press is forwarded to the row, so the row's own actions still open.
                setOnLongClickListener { this@MessageItemView.performLongClick() }
            }
        }
        // A rich message shows its rendered content in place of the plain text.
        transitionView.addView(richBody ?: bodyView, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        // A new text size or radius from chat settings reaches the shown bubbles at once.
        observeChatAppearance {
            // The plain body view is updated even when richBody is shown in its place.
            bodyView.applyMessageTextSize(it.textSp)
            transitionView.background = bubble(it.radiusDp)
        }
        transitionView.addView(
            MessageMetadataView(context, presentation, if (presentation.own) palette.outgoingMetadata else palette.incomingMetadata),
            LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.END },
        )
        // The free side keeps 48dp so own and incoming bubbles stay apart.
        addView(
            transitionView,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, if (presentation.own) Gravity.END else Gravity.START).apply {
                // Own bubbles keep the start side free; incoming ones keep the end side free.
                if (presentation.own) marginStart = dp(48) else marginEnd = dp(48)
            },
        )
        // Names the sender in the description even when no sender line is shown.
        val who = when {
            presentation.own -> context.getString(R.string.message_sender_you)
            sender != null -> sender
            else -> context.getString(R.string.message_sender_peer)
        }
        // The description reads the sender, reply preview, body and metadata together, since the
        // bubble's children are hidden from accessibility.
        contentDescription = context.getString(
            R.string.message_accessibility,
            who,
            listOfNotNull(presentation.replyPreview, body).joinToString(", "),
            MessageMetadataFormatter.format(context, presentation).accessibilityLabel,
        )
    }

    /**
     * Truncates toward zero. At a density of 2.625, 10 dp becomes 26 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
