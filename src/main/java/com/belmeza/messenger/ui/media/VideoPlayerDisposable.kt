/*
 * Tears down video playback when the effect is disposed, in this order: unbind, then close the
 * playback state, then release the ExoPlayer.
 */
package com.belmeza.messenger.ui.media

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class VideoPlayerDisposable(
    private val unbind: () -> Unit,
    private val playback: VideoPlaybackState,
    private val player: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        unbind()
        playback.close()
        player.release()
    }
}
