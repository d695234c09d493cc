/*
 * An EditText that tells the activity about selection changes while it is the activity's current
 * message edit input.
 */
package com.belmeza.messenger

import android.widget.EditText

internal class MessageEditInput(
    private val activity: MainActivity
) : EditText(activity) {
    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        // Ignored for stale instances and while applyingMessageEdit is set.
        if (activity.messageEditInput === this && !activity.applyingMessageEdit) {
            activity.captureMessageEditSelection()
        }
    }
}
