/*
 * Describes a target to choose by its device id, name and platform.
 */
package com.belmeza.messenger.ui.historytransfer

data class HistoryTransferTargetOption(
    val deviceId: String,
    val name: String,
    val platform: String,
)
