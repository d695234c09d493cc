/*
 * Forwards a no-argument call to the activity's requestRequiredPermissions.
 */
package com.belmeza.messenger

internal class RequestPermissionsAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.requestRequiredPermissions() }
}
