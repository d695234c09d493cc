/*
 * Narrows the global notification settings with category and per-peer modes. A peer set to INHERIT
 * falls back to the category mode. MUTE or a synced mute disables notifications, and SILENT drops
 * sound and vibration. Nothing the global settings turn off is ever turned back on.
 */
package com.belmeza.messenger.ui.settings

import com.belmeza.messenger.data.NotificationPreferences

object CategoryNotificationPolicy {
    fun resolve(
        global: NotificationPreferences,
        category: NotificationMode,
        peer: NotificationMode,
        syncedMute: Boolean = false,
    ): NotificationPreferences {
        val effective = if (peer == NotificationMode.INHERIT) category else peer
        return global.copy(
            enabled = global.enabled && !syncedMute && effective != NotificationMode.MUTE,
            sound = global.sound && effective != NotificationMode.SILENT,
            vibration = global.vibration && effective != NotificationMode.SILENT,
        )
    }
}
