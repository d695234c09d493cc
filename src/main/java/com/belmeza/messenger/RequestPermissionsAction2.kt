package com.belmeza.messenger

internal class RequestPermissionsAction2(private val activity: MainActivity) : () -> Unit {
    /**
     * Same target as RequestPermissionsAction, kept as a separate instance.
     */
    override fun invoke() { activity.requestRequiredPermissions() }
}
