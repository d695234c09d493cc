/*
 * A seek bar listener that moves a MediaPlayer to positions the user drags to, but only once a
 * shared prepared flag is set. The touch-tracking callbacks do nothing.
 */
package com.belmeza.messenger

import android.media.MediaPlayer
import android.widget.SeekBar
import kotlin.jvm.internal.Ref

internal class AudioPreviewSeekListener(
    private val prepared: Ref.BooleanRef,
    private val player: MediaPlayer
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(
        seekBar: SeekBar?,
        progress: Int,
        fromUser: Boolean
    ) {
        // Progress set from code, or received before the player is prepared, is ignored. Progress
        // goes straight to seekTo as milliseconds, so the bar's range must be in milliseconds.
        if (fromUser && prepared.element) player.seekTo(
            progress
        )
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
}
