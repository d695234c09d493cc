/*
 * Connects the history transfer coordinator to `HistoryTransferScreen`. The coordinator's state
 * flow is collected as Compose state, mapped to screen state by `historyTransferUiState` on each
 * recomposition, and each user action is forwarded to a coordinator method. A source starts an
 * export to the chosen target, while the other role starts discovery and then imports from a
 * selected peer. Retry and done both reset the coordinator.
 */
package com.belmeza.messenger

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import com.belmeza.messenger.history.HistoryTransferCoordinator
import com.belmeza.messenger.history.HistoryTransferEnginePhase
import com.belmeza.messenger.history.HistoryTransferEngineState
import com.belmeza.messenger.ui.historytransfer.HistoryTransferPeerOption
import com.belmeza.messenger.ui.historytransfer.HistoryTransferProgress
import com.belmeza.messenger.ui.historytransfer.HistoryTransferReport
import com.belmeza.messenger.ui.historytransfer.HistoryTransferRole
import com.belmeza.messenger.ui.historytransfer.HistoryTransferScreen
import com.belmeza.messenger.ui.historytransfer.HistoryTransferStage
import com.belmeza.messenger.ui.historytransfer.HistoryTransferTargetOption
import com.belmeza.messenger.ui.historytransfer.HistoryTransferUiState
import org.json.JSONObject

/** The history transfer route: the coordinator of this account's scope, shown by HistoryTransferScreen. */
@Composable
internal fun HistoryTransferContent(coordinator: HistoryTransferCoordinator, onBack: () -> Unit) {
    // Each new engine state recomposes the screen.
    val engine by coordinator.state.collectAsState()
    // A cancelled session ends: the screen starts again from its setup.
    LaunchedEffect(engine.phase) { if (engine.phase == HistoryTransferEnginePhase.CANCELLED) coordinator.reset() }
    HistoryTransferScreen(
        state = historyTransferUiState(engine, stringResource(R.string.current_device)),
        onBack = onBack,
        onStart = { request ->
            if (request.role == HistoryTransferRole.SOURCE) request.targetDeviceId?.let(coordinator::startExport)
            else coordinator.startDiscovery()
        },
        onAcceptIncoming = { coordinator.confirm(true) },
        onDeclineIncoming = { coordinator.confirm(false) },
        onSelectPeer = { coordinator.startImport(it) },
        onCancel = coordinator::cancel,
        onRetry = coordinator::reset,
        onDone = coordinator::reset,
    )
}

/** The screen's view of the engine: its stage, the two devices' names, progress and the report. */
internal fun historyTransferUiState(engine: HistoryTransferEngineState, thisDevice: String): HistoryTransferUiState {
    // The peer's name is looked up among the targets. A peer id missing from them gives a null
    // name.
    val names = engine.targets.associate { it.deviceId to it.name }
    val peer = engine.peerDeviceId?.let(names::get)
    // The `when` covers every engine phase and folds several of them into one stage each.
    val stage = when (engine.phase) {
        HistoryTransferEnginePhase.IDLE, HistoryTransferEnginePhase.CANCELLED -> HistoryTransferStage.SETUP
        HistoryTransferEnginePhase.DISCOVERING, HistoryTransferEnginePhase.ADVERTISING -> HistoryTransferStage.DISCOVERING
        HistoryTransferEnginePhase.CONNECTING, HistoryTransferEnginePhase.AUTHENTICATING -> HistoryTransferStage.VERIFYING
        // The target consents to the source's offer; the source waits for it.
        HistoryTransferEnginePhase.AWAITING_CONFIRMATION ->
            if (engine.isSource == true) HistoryTransferStage.VERIFYING else HistoryTransferStage.AWAITING_CONSENT
        HistoryTransferEnginePhase.TRANSFERRING -> HistoryTransferStage.TRANSFERRING
        HistoryTransferEnginePhase.FINALIZING -> HistoryTransferStage.FINALIZING
        HistoryTransferEnginePhase.COMPLETED -> HistoryTransferStage.COMPLETED
        HistoryTransferEnginePhase.ERROR -> HistoryTransferStage.ERROR
    }
    return HistoryTransferUiState(
        available = engine.available,
        unavailableReason = engine.unavailableReason,
        stage = stage,
        sourceDeviceName = if (engine.isSource == true) thisDevice else peer,
        targetDeviceName = if (engine.isSource == true) peer else thisDevice,
        progress = HistoryTransferProgress(
            engine.bytesDone, engine.bytesTotal, engine.recordsDone, engine.recordsTotal,
            engine.conversationsDone, engine.conversationsTotal,
        ).takeIf { engine.recordsTotal > 0 || engine.bytesTotal > 0 },
        errorMessage = engine.error,
        report = if (engine.phase != HistoryTransferEnginePhase.COMPLETED) null else HistoryTransferReport(
            engine.conversationsDone, engine.importedRecords ?: 0, engine.alreadyPresentRecords ?: 0, engine.skippedRecords ?: 0,
        ),
        targets = engine.targets.map { HistoryTransferTargetOption(it.deviceId, it.name, it.platform) },
        discoveredPeers = engine.peers.map { found ->
            // Labelled by the device named in its offer.
            val source = runCatching { JSONObject(found.offerJson).optString("source_name") }.getOrNull()
            // Falls back to the service name when the offer JSON cannot be parsed or names no
            // source.
            HistoryTransferPeerOption(found.serviceName, source?.ifBlank { null } ?: found.serviceName)
        },
    )
}
