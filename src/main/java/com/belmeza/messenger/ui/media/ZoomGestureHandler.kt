/*
 * Handles taps only while the page is active and the aspect ratio is positive. Each tap is
 * converted from top-left coordinates into an offset from the container centre, then passed to
 * toggle with the shared image, viewport, lifetime and pager-block states.
 */
package com.belmeza.messenger.ui.media

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

/**
 * The single tap gesture: toggles the zoom around the tapped point, measured from the centre of the container.
 */
internal class ZoomGestureHandler(
    private val active: Boolean,
    private val aspectRatio: Float,
    private val image: MutableState<MediaImageTransform>,
    private val viewport: MutableState<IntSize>,
    private val lifetime: ImageGestureLifetime,
    private val blocked: State<(Boolean) -> Unit>,
    private val currentlyActive: State<Boolean>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        if (!active) return
        // Written as a negation, this test also returns for NaN, which a plain <= 0f check would
        // let through.
        if (!(aspectRatio > 0f)) return
        // In a 1080 by 1920 container, a tap at (540, 960) reaches toggle as Offset(0, 0).
        detectTapGestures(
            onTap = { tap: Offset ->
                val centre = Offset(size.width / 2f, size.height / 2f)
                toggle(
                    image = image,
                    aspectRatio = aspectRatio,
                    viewport = viewport,
                    lifetime = lifetime,
                    blocked = blocked,
                    currentlyActive = currentlyActive,
                    tap = tap - centre,
                )
            },
        )
    }
}
