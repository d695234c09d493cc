/*
 * Plain value holder of four notification toggles with no logic of its own.
 */
package com.belmeza.messenger.data

data class NotificationPreferences(
    val enabled: Boolean,
    val previews: Boolean,
    val sound: Boolean,
    val vibration: Boolean
)
