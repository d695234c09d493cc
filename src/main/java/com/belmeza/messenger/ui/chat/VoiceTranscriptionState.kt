/*
 * Models a voice transcription as one of six states; Downloading carries an Int percent and Text
 * carries the transcript string.
 */
package com.belmeza.messenger.ui.chat

sealed interface VoiceTranscriptionState {
    data object Missing : VoiceTranscriptionState
    data object Denied : VoiceTranscriptionState
    data class Downloading(val percent: Int) : VoiceTranscriptionState
    data object Processing : VoiceTranscriptionState
    data class Text(val value: String) : VoiceTranscriptionState
    data object Failed : VoiceTranscriptionState
}
