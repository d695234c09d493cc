/*
 * Lists notification modes; only peers may have INHERIT, and it is never stored.
 */
package com.belmeza.messenger.ui.settings

enum class NotificationMode {
    INHERIT,
    ALERT,
    SILENT,
    MUTE
}
