/*
 * Holds a device's identifier, display name and platform as one value.
 */
package com.belmeza.messenger.history

data class HistoryTransferTarget(
    val deviceId: String,
    val name: String,
    val platform: String
)
