/*
 * Decides which handler owns a media drag and whether a drag has travelled far enough to dismiss.
 */
package com.belmeza.messenger.ui.media

import kotlin.math.abs
import kotlin.math.max

internal fun mediaGestureOwner(
    previous: MediaGestureOwner,
    pointers: Int,
    scale: Float,
    dx: Float,
    dy: Float,
    touchSlop: Float,
    dismissEnabled: Boolean,
): MediaGestureOwner {
    if (previous == MediaGestureOwner.Pager) {
        return previous
    }
    if (pointers >= 2) {
        return MediaGestureOwner.Transform
    }
    // An already decided owner, or movement still within touch slop, keeps the previous owner.
    if (previous != MediaGestureOwner.Waiting || max(abs(dx), abs(dy)) <= touchSlop) {
        return previous
    }
    return when {
        scale > 1f -> MediaGestureOwner.Transform
        // For example, dx 10 and dy 13 exceed 12, so the drag dismisses.
        dismissEnabled && dy > abs(dx) * 1.2f -> MediaGestureOwner.Dismiss
        else -> MediaGestureOwner.Pager
    }
}

/**
 * With density 2 and height 1000, the threshold is max(192, 220) = 220.
 */
internal fun shouldDismissMedia(
    distance: Float,
    viewportHeight: Float,
    density: Float,
): Boolean =
    viewportHeight > 0f &&
        distance >= max(96f * density, viewportHeight * 0.22f)
