package com.belmeza.messenger

internal class ShowDevicesAction3(private val activity: MainActivity) : () -> Unit {
    /**
     * Same target as ShowDevicesAction, kept as a separate instance.
     */
    override fun invoke() { activity.showDevices() }
}
