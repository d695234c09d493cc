/*
 * Saves and restores a video's playback position by listening to a Player and writing to a
 * VideoPositionStore. On the first ready state it seeks to the stored position. Each pause or stop
 * saves the current position, and reaching the end saves 0 so the next open starts over. close
 * saves once more and detaches the listener, and after it save and setSpeed do nothing.
 */
package com.belmeza.messenger.ui.media

import androidx.media3.common.C
import androidx.media3.common.Player

internal class VideoPlaybackState(
    private val player: Player,
    private val mediaId: String,
    private val store: VideoPositionStore
) {
    private var closed = false
    private var prepared = false
    private var completed = false
    private val resume = store.read(mediaId)

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_READY && !prepared) {
                prepared = true
                val duration = player.duration
                // Resumes only when the stored position lies inside a known duration, so a value
                // at or past the end is ignored.
                if (resume > 0L && duration != C.TIME_UNSET && resume < duration) {
                    player.seekTo(resume)
                }
            }
            if (playbackState == Player.STATE_ENDED && !completed) {
                completed = true
                store.save(mediaId, 0L)
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (!isPlaying) save()
        }

        override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
            // A seek back from the end clears completed, so later saves keep the real position
            // instead of 0.
            if (reason == Player.DISCONTINUITY_REASON_SEEK && player.currentPosition < player.duration) {
                completed = false
            }
        }
    }

    init {
        player.addListener(listener)
    }

    fun setSpeed(value: Float) {
        // Any speed outside SPEEDS throws IllegalArgumentException.
        require(value in SPEEDS)
        if (!closed) player.setPlaybackSpeed(value)
    }

    fun save() {
        // Nothing is saved before the first ready state, so a position read before the resume seek
        // can't overwrite the stored one.
        if (!closed && prepared) {
            store.save(mediaId, if (completed) 0L else player.currentPosition)
        }
    }

    fun close() {
        if (closed) return
        save()
        closed = true
        player.removeListener(listener)
    }

    companion object {
        val SPEEDS = listOf(0.5f, 1f, 1.5f, 2f)
    }
}
