/*
 * Decides how neighbouring chat messages are grouped into visual runs and derives bubble spacing
 * and corner radii from that. `sameGroup` judges one adjacent pair. `position` applies it to both
 * neighbours to classify a message, and `corners` turns that class and the message side into four
 * radii.
 */
package com.belmeza.messenger.ui.chat

import com.belmeza.messenger.ui.theme.AppearancePreferences
import com.belmeza.messenger.ui.theme.PulseMetrics

/** Time slices after 300 000 ms stay visually separate; displayed minutes may therefore match. */
internal object ChatGrouping {
    const val GROUP_WINDOW_MS = 5 * 60 * 1000L
    const val SAME_GROUP_SPACING_DP = 3
    const val GROUP_BOUNDARY_SPACING_DP = 6

    /**
     * The gap is inclusive at both ends, so messages 300 000 ms apart still group, 300 001 ms
     * apart do not, and a later message listed first never groups.
     */
    fun sameGroup(first: MessagePresentation?, second: MessagePresentation?): Boolean =
        first != null && second != null &&
            first.ordinary && second.ordinary &&
            !first.boundaryAfter && !second.boundaryBefore &&
            first.senderId == second.senderId &&
            first.own == second.own &&
            (second.createdAtMs - first.createdAtMs) in 0..GROUP_WINDOW_MS

    fun position(
        previous: MessagePresentation?,
        current: MessagePresentation,
        next: MessagePresentation?,
    ): GroupPosition {
        val top = sameGroup(previous, current)
        val bottom = sameGroup(current, next)
        // Branch order matters: with no link above, FIRST is chosen before the bottom link is
        // checked, so MIDDLE and LAST both require a link above.
        return when {
            !top && !bottom -> GroupPosition.SINGLE
            !top -> GroupPosition.FIRST
            bottom -> GroupPosition.MIDDLE
            else -> GroupPosition.LAST
        }
    }

    fun spacingBefore(previous: MessagePresentation?, current: MessagePresentation) =
        if (sameGroup(previous, current)) SAME_GROUP_SPACING_DP else GROUP_BOUNDARY_SPACING_DP

    fun corners(
        position: GroupPosition,
        own: Boolean,
        configuredRadiusDp: Float = PulseMetrics.BUBBLE_RADIUS_DP.toFloat(),
    ): BubbleCorners {
        // The configured radius is clamped to the appearance limits before being used as the outer
        // radius.
        val maximum = configuredRadiusDp.coerceIn(AppearancePreferences.MIN_RADIUS_DP, AppearancePreferences.MAX_RADIUS_DP)
        val continues = position == GroupPosition.MIDDLE || position == GroupPosition.LAST
        val intermediate = position == GroupPosition.FIRST || position == GroupPosition.MIDDLE
        // The grouped and tail radii never exceed the clamped maximum; with a maximum of 4 dp,
        // both become 4 dp.
        val grouped = minOf(6f, maximum)
        val tail = minOf(5f, maximum)
        val top = if (continues) grouped else maximum
        val bottom = if (intermediate) grouped else tail
        // Own bubbles put the maximum in the first and last slots, and incoming bubbles mirror
        // this arrangement.
        return if (own) {
            BubbleCorners(maximum, top, bottom, maximum)
        } else {
            BubbleCorners(top, maximum, maximum, bottom)
        }
    }
}
