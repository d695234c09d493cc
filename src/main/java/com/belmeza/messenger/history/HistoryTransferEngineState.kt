/*
 * Immutable snapshot of a history transfer engine's availability, phase, peers, session and
 * progress counters. The defaults describe an unavailable, idle engine with no session, zero
 * progress and null result counts.
 */
package com.belmeza.messenger.history

/**
 * As a data class, its equality and copy cover every field.
 */
data class HistoryTransferEngineState(
    val available: Boolean = false,
    val unavailableReason: String? = null,
    val targets: List<HistoryTransferTarget> = emptyList(),
    val phase: HistoryTransferEnginePhase = HistoryTransferEnginePhase.IDLE,
    val peers: List<LanHistoryPeer> = emptyList(),
    val sessionId: String? = null,
    val isSource: Boolean? = null,
    val peerDeviceId: String? = null,
    val recordsDone: Int = 0,
    val recordsTotal: Int = 0,
    val conversationsDone: Int = 0,
    val conversationsTotal: Int = 0,
    val bytesDone: Long = 0,
    val bytesTotal: Long = 0,
    val importedRecords: Int? = null,
    val alreadyPresentRecords: Int? = null,
    val skippedRecords: Int? = null,
    val error: String? = null,
)
