/*
 * Orders transfer stages from setup through consent, discovery, transfer, verification and
 * finalizing to completion, with ERROR last.
 */
package com.belmeza.messenger.ui.historytransfer

enum class HistoryTransferStage {
    SETUP,
    AWAITING_CONSENT,
    DISCOVERING,
    TRANSFERRING,
    VERIFYING,
    FINALIZING,
    COMPLETED,
    ERROR,
}
