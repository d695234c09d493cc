/*
 * Relays VoicePlayer events to the activity for one playback request. The request's identity is
 * the generation, conversation, event, token, device, database and key captured when the listener
 * is built. Each callback first asks the activity whether that identity is still current and
 * returns early if not. Current events update the active voice bubble, record position and
 * duration on the activity, or hand finish and error events to the activity's stop and failure
 * paths.
 */
package com.belmeza.messenger

import com.belmeza.messenger.ui.chat.VoiceNoteView

// Callbacks are ignored once this playback request is no longer the current one.
internal class VoicePlaybackListener(
    private val activity: MainActivity,
    private val generation: Long,
    private val conversationId: String,
    private val eventId: String,
    private val token: String,
    private val requestDevice: String,
    private val requestDatabase: String,
    private val requestKey: String,
    private val player: VoicePlayer
) : VoicePlayer.Listener {
    override fun onPlayingChanged(playing: Boolean) {
        if (!activity.isVoicePlaybackCurrent(
                generation,
                conversationId,
                eventId,
                token,
                requestDevice,
                requestDatabase,
                requestKey
            )
        ) return
        // When no bubble is active, the playing state is dropped.
        activity.activeVoiceBubble?.setPlaying(
            playing
        )
    }

    override fun onProgress(positionMs: Long, durationMs: Long) {
        if (!activity.isVoicePlaybackCurrent(
                generation,
                conversationId,
                eventId,
                token,
                requestDevice,
                requestDatabase,
                requestKey
            )
        ) return
        // Position and duration are kept on the activity as well as shown in the bubble, so
        // activity code can read the latest values.
        activity.voicePlaybackPositionMs = positionMs
        activity.voicePlaybackDurationMs = durationMs
        activity.activeVoiceBubble?.setProgress(
            positionMs,
            durationMs
        )
        // The playing state is re-read from the player on each progress tick, so the bubble
        // follows the player even without an onPlayingChanged call.
        activity.activeVoiceBubble?.setPlaying(player.isPlaying)
    }

    override fun onFinished() {
        if (!activity.isVoicePlaybackCurrent(
                generation,
                conversationId,
                eventId,
                token,
                requestDevice,
                requestDatabase,
                requestKey
            )
        ) return
        // A natural end of playback goes through the same stop path the activity uses.
        activity.stopVoicePlayback()
    }

    override fun onError(message: String) {
        if (!activity.isVoicePlaybackCurrent(
                generation,
                conversationId,
                eventId,
                token,
                requestDevice,
                requestDatabase,
                requestKey
            )
        ) return
        // The player's message is passed unchanged to the activity's failure handling.
        activity.failVoicePlayback(message)
    }
}
