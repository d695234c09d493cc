/*
 * Forwards a no-argument call to the activity's showDevices.
 */
package com.belmeza.messenger

internal class ShowDevicesAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.showDevices() }
}
