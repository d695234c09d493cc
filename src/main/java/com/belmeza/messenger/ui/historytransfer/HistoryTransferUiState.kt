/*
 * Immutable snapshot of what the history transfer screen shows; only available must be given, and
 * every other field defaults to null, an empty list or the SETUP stage.
 */
package com.belmeza.messenger.ui.historytransfer

data class HistoryTransferUiState(
    val available: Boolean,
    val unavailableReason: String? = null,
    val stage: HistoryTransferStage = HistoryTransferStage.SETUP,
    val sourceDeviceName: String? = null,
    val targetDeviceName: String? = null,
    val progress: HistoryTransferProgress? = null,
    val errorMessage: String? = null,
    val report: HistoryTransferReport? = null,
    val targets: List<HistoryTransferTargetOption> = emptyList(),
    val discoveredPeers: List<HistoryTransferPeerOption> = emptyList(),
)
