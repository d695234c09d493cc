/*
 * Keeps a player's playback in step with a lifecycle, pausing on stop and resuming on start;
 * callers must invoke the returned function to detach the observer and pause.
 */
package com.belmeza.messenger.ui.media

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.Player

internal fun bindGalleryPlayerLifecycle(
    player: Player,
    lifecycle: Lifecycle,
    active: Boolean,
): () -> Unit {
    var wasPlaying = active
    player.playWhenReady = active && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_STOP -> {
                // Saved before pausing so ON_START resumes only what was playing.
                wasPlaying = player.playWhenReady
                player.pause()
            }
            Lifecycle.Event.ON_START -> player.playWhenReady = active && wasPlaying
            else -> Unit
        }
    }
    lifecycle.addObserver(observer)
    return {
        lifecycle.removeObserver(observer)
        player.pause()
    }
}
