/*
 * Forwards a no-argument call to the activity's showProfileDialog.
 */
package com.belmeza.messenger

internal class ProfileDialogAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.showProfileDialog()
}
