/*
 * Forwards a no-argument call to the activity's requestRequiredPermissions.
 */
package com.belmeza.messenger

internal class PrivacyRequestPermissionsAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.requestRequiredPermissions() }
}
