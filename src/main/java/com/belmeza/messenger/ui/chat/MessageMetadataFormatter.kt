/*
 * Builds a message's visible and spoken time strip from its creation time, edited flag and
 * delivery state.
 */
package com.belmeza.messenger.ui.chat

import android.content.Context
import android.text.format.DateFormat
import com.belmeza.messenger.R
import java.util.Date

/**
 * The time strip of a message: the visible time with the edited mark, and the spoken label that
 * adds the delivery state.
 */
internal object MessageMetadataFormatter {
    data class Metadata(val leadingText: String, val accessibilityLabel: String)

    fun format(context: Context, presentation: MessagePresentation): Metadata {
        /**
         * The time follows the device's 12- or 24-hour setting.
         */
        val time = DateFormat.getTimeFormat(context).format(Date(presentation.createdAtMs))
        val delivery =
            when (presentation.deliveryState) {
                // No state means the spoken label has no delivery part.
                DeliveryState.NONE -> null
                DeliveryState.PENDING -> R.string.delivery_pending
                DeliveryState.SENT -> R.string.delivery_sent
                DeliveryState.DELIVERED -> R.string.delivery_delivered
                DeliveryState.READ -> R.string.delivery_read
                DeliveryState.FAILED -> R.string.delivery_failed
            }
        /**
         * The spoken label joins time, edited mark and state with commas, e.g. the time, then
         * "edited", then "read"; absent parts are left out.
         */
        return Metadata(
            leadingText = if (presentation.edited) context.getString(R.string.edited_metadata_with_time, time) else time,
            accessibilityLabel = listOfNotNull(
                time,
                context.getString(R.string.message_edited).takeIf { presentation.edited },
                delivery?.let(context::getString),
            ).joinToString(", "),
        )
    }
}
