package com.belmeza.messenger.ui.media

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

/** Detaches the gesture lifetime when the composable leaves the tree, cancels any settle animation and unblocks the pager. */
internal class ImageLifetimeDisposable(
    private val lifetime: ImageGestureLifetime,
    private val blocked: State<(Boolean) -> Unit>,
) : DisposableEffectResult {

    override fun dispose() {
        // Marking detached first stops running gesture code from blocking the pager or animating
        // after disposal.
        lifetime.attached = false
        lifetime.settle?.cancel()
        blocked.value(false)
    }
}
