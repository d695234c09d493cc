/*
 * Phases the engine state can report, from idle through completion, cancellation or error.
 */
package com.belmeza.messenger.history

enum class HistoryTransferEnginePhase {
    IDLE, DISCOVERING, ADVERTISING, CONNECTING, AUTHENTICATING,
    AWAITING_CONFIRMATION, TRANSFERRING, FINALIZING, COMPLETED, CANCELLED, ERROR,
}
