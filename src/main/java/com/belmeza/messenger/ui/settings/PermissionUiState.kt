/*
 * Records whether microphone, notification and nearby-device permissions are currently granted.
 */
package com.belmeza.messenger.ui.settings

data class PermissionUiState(
    val microphoneGranted: Boolean,
    val notificationsGranted: Boolean,
    val nearbyDevicesGranted: Boolean
)
