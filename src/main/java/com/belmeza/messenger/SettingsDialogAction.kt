/*
 * Forwards a no-argument call to the activity's showSettingsDialog.
 */
package com.belmeza.messenger

internal class SettingsDialogAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.showSettingsDialog()
}
