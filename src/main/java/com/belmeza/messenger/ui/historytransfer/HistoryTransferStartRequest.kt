/*
 * Carries the role, the consent flag and an optional target device id; textOnly defaults to true.
 */
package com.belmeza.messenger.ui.historytransfer

data class HistoryTransferStartRequest(
    val role: HistoryTransferRole,
    val textOnly: Boolean = true,
    val consentAccepted: Boolean,
    val targetDeviceId: String? = null,
)
