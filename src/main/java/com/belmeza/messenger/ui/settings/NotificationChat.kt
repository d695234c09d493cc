/*
 * Pairs a chat's id and display title with its DownloadChat kind.
 */
package com.belmeza.messenger.ui.settings

data class NotificationChat(
    val id: String,
    val title: String,
    val kind: DownloadChat
)
