/*
 * Forwards a no-argument call to the activity's confirmLogout.
 */
package com.belmeza.messenger

internal class LogoutAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.confirmLogout() }
}
