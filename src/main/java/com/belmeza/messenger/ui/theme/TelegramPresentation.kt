package com.belmeza.messenger.ui.theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing

/** Motion curves shared by the navigation shell and the settings screens. */
object TelegramPresentation {
    /** Decelerating curve of page and tab transitions. */
    val navigationEasing: Easing = CubicBezierEasing(0.2f, 0f, 0f, 1f)
    /**
     * Both control-point y values are 1, so progress never passes 1 and nothing overshoots.
     */
    val easeOutQuint: Easing = CubicBezierEasing(0.22f, 1f, 0.36f, 1f)
}
