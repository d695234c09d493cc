/*
 * Moves the pager to a page, animating only when both the caller's flag and the system-wide
 * animator setting allow it, otherwise jumping instantly.
 */
package com.belmeza.messenger.ui.media

import android.animation.ValueAnimator
import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToGalleryPage(
    animationsEnabled: () -> Boolean,
    pagerState: PagerState,
    index: Int,
) {
    if (animationsEnabled() && ValueAnimator.areAnimatorsEnabled()) {
        pagerState.animateScrollToPage(index)
    } else {
        pagerState.scrollToPage(index)
    }
}
