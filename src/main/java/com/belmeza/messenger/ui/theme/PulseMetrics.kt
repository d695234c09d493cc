/*
 * Shared size, radius and timing constants; each name carries the unit (dp, sp, ms) that the
 * caller must convert.
 */
package com.belmeza.messenger.ui.theme

object PulseMetrics {
    const val GUTTER_DP = 12
    const val TOUCH_DP = 48
    const val BUBBLE_RADIUS_DP = 18
    const val PANEL_RADIUS_DP = 16
    const val CONTROL_RADIUS_DP = 8
    const val ICON_DP = 22
    const val MOTION_MS = 180L
    const val BODY_SP = 16f
    const val BODY_LINE_HEIGHT_SP = 24.8f
}
