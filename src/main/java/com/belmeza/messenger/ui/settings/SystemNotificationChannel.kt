/*
 * Describes a notification channel by its id, display name and integer importance.
 */
package com.belmeza.messenger.ui.settings

data class SystemNotificationChannel(
    val id: String,
    val name: String,
    val importance: Int
)
