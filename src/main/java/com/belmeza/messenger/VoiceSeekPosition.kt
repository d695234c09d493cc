/*
 * Converts a playback position in milliseconds to a byte offset in 16-bit PCM, clamped to the
 * audio length and aligned to whole frames.
 */
package com.belmeza.messenger

/** Pure bounds helper for voice playback seeks. */
internal object VoiceSeekPosition {
    fun byteOffset(
        positionMs: Long,
        sampleRate: Int,
        channels: Int,
        pcmBytes: Int,
    ): Int {
        require(sampleRate > 0 && channels in 1..2 && pcmBytes >= 0)
        val bytesPerFrame = channels * 2
        val totalFrames = pcmBytes / bytesPerFrame
        // Rounds up; for example, 32,001 mono bytes at 16 kHz gives 16,000 frames and 1,000 ms,
        // and any later position maps to 32,000.
        val durationMs = (totalFrames.toLong() * 1_000L + sampleRate - 1) / sampleRate
        val frame = positionMs.coerceIn(0L, durationMs) * sampleRate / 1_000L
        return (frame.coerceAtMost(totalFrames.toLong()) * bytesPerFrame).toInt()
    }
}
