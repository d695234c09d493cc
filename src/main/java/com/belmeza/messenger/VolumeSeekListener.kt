/*
 * Rewrites the volume label whenever the seek bar's progress changes and ignores touch start and
 * stop.
 */
package com.belmeza.messenger

import android.widget.SeekBar
import android.widget.TextView

class VolumeSeekListener internal constructor(
    private val volumeLabel: TextView,
    private val activity: MainActivity
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
        // The value shown is offset by 50, so progress 30 shows 80. fromUser is not checked, so
        // changes made in code update the label too.
        volumeLabel.text = activity.getString(R.string.voice_volume, 50 + progress)
    }
    override fun onStartTrackingTouch(bar: SeekBar) = Unit
    override fun onStopTrackingTouch(bar: SeekBar) = Unit
}
