/*
 * Forwards a no-argument call to the activity's openApplicationSettings.
 */
package com.belmeza.messenger

internal class AppSettingsAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.openApplicationSettings()
}
