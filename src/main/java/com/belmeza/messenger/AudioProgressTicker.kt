/*
 * Keeps a seek bar in step with media playback by copying the player's position every 250 ms. It
 * does this only while the shared prepared flag stays true.
 */
package com.belmeza.messenger

import android.media.MediaPlayer
import android.widget.SeekBar
import kotlin.jvm.internal.Ref

class AudioProgressTicker internal constructor(
    private val prepared: Ref.BooleanRef,
    private val activity: MainActivity,
    private val seek: SeekBar,
    private val player: MediaPlayer
) : Runnable {
    override fun run() {
        // The chain stops once the flag turns false, because no further post is made.
        if (!prepared.element) return
        // If reading the position fails, the error is swallowed and the ticker still reposts.
        runCatching { seek.progress = player.currentPosition }
        activity.uiHandler.postDelayed(this, 250)
    }
}
