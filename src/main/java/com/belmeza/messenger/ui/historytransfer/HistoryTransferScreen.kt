/*
 * Renders the history-transfer flow as one Compose screen driven by HistoryTransferUiState: the
 * top-level composable reads state.stage and shows one private content composable per stage, and
 * each user action goes back out through the callbacks it receives. Local UI state is limited to a
 * cancel-confirmation flag and the setup form's role, consent and target choice, all kept with
 * rememberSaveable. Two stage predicates at the bottom decide back-handling. An active session
 * intercepts back, and the three data-moving stages send it through a confirmation dialog before
 * onCancel. Small shared composables give every stage the same card, heading, banner and row
 * styling.
 */
package com.belmeza.messenger.ui.historytransfer

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.belmeza.messenger.R
import com.belmeza.messenger.ui.components.navigation.MessengerTopBar
import java.text.NumberFormat

/**
 * Apart from the confirmation flag, this function never changes stage itself. After onStart,
 * onCancel or any other callback, the caller must supply a new state before the screen moves on.
 */
@Composable
fun HistoryTransferScreen(
    state: HistoryTransferUiState,
    onBack: () -> Unit,
    onStart: (HistoryTransferStartRequest) -> Unit,
    onAcceptIncoming: () -> Unit,
    onDeclineIncoming: () -> Unit,
    onSelectPeer: (String) -> Unit,
    onCancel: () -> Unit,
    onRetry: () -> Unit,
    onDone: () -> Unit
) {
    // Saveable, so an open confirmation dialog survives a configuration change such as rotation.
    var showCancelConfirm by rememberSaveable { mutableStateOf(false) }
    // True from AWAITING_CONSENT through FINALIZING, and false in SETUP, COMPLETED and ERROR.
    val transferSessionActive = state.stage.isTransferSessionActive()
    // While data is moving, cancelling needs an explicit confirmation first.
    val safeBack = {
        if (state.stage.requiresSafeCancellation()) showCancelConfirm = true else onCancel()
    }
    // Registered only while a session is active, so in SETUP, COMPLETED and ERROR the system back
    // gesture goes to whatever handler sits below this screen. In AWAITING_CONSENT and
    // DISCOVERING, safeBack calls onCancel at once. In TRANSFERRING, VERIFYING and FINALIZING it
    // opens the dialog instead.
    BackHandler(enabled = transferSessionActive, onBack = safeBack)
    // Tapping outside or pressing Continue only clears the flag. The confirm button clears it and
    // then calls onCancel, so the session keeps running unless the user confirms.
    if (showCancelConfirm) {
        AlertDialog(
            onDismissRequest = { showCancelConfirm = false },
            title = { Text(stringResource(R.string.history_transfer_cancel_title)) },
            text = { Text(stringResource(R.string.history_transfer_cancel_body)) },
            confirmButton = {
                Button(
                    onClick = {
                        showCancelConfirm = false
                        onCancel()
                    }
                ) { Text(stringResource(R.string.history_transfer_cancel_confirm)) }
            },
            dismissButton = {
                OutlinedButton(onClick = { showCancelConfirm = false }) {
                    Text(stringResource(R.string.history_transfer_continue))
                }
            }
        )
    }
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The toolbar arrow follows the same rule as system back. During a session it uses
            // safeBack; otherwise it calls onBack directly and never reaches onCancel.
            MessengerTopBar(
                title = stringResource(R.string.history_transfer_title),
                onBack = if (transferSessionActive) safeBack else onBack
            )
            // weight(1f) makes this column fill the height left under the top bar, and
            // verticalScroll lets long stage content, such as a long target list, scroll inside
            // it.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 18.dp)
            ) {
                // Cancel buttons in the in-progress stages get safeBack, so they show the same
                // confirmation as back. ERROR wires Close straight to onCancel, and
                // requiresSafeCancellation is false there anyway.
                when (state.stage) {
                    HistoryTransferStage.SETUP -> SetupContent(state, onStart)
                    HistoryTransferStage.AWAITING_CONSENT -> ConsentContent(
                        state = state,
                        onAccept = onAcceptIncoming,
                        onDecline = onDeclineIncoming
                    )
                    HistoryTransferStage.DISCOVERING -> DiscoveryContent(
                        state = state,
                        onSelectPeer = onSelectPeer,
                        onCancel = safeBack
                    )
                    HistoryTransferStage.TRANSFERRING -> ProgressContent(
                        state = state,
                        onCancel = safeBack
                    )
                    HistoryTransferStage.VERIFYING -> VerifyingContent(
                        state = state,
                        onCancel = safeBack
                    )
                    HistoryTransferStage.FINALIZING -> FinalizingContent(
                        state = state,
                        onCancel = safeBack
                    )
                    HistoryTransferStage.COMPLETED -> CompletedContent(
                        state = state,
                        onDone = onDone
                    )
                    HistoryTransferStage.ERROR -> ErrorContent(
                        state = state,
                        onRetry = onRetry,
                        onCancel = onCancel
                    )
                }
            }
        }
    }
}

/**
 * Role defaults to SOURCE, and target chips appear only for SOURCE. The three form values are
 * saveable, so they survive recreation. They are dropped when this branch leaves composition, for
 * example when the stage moves on and later returns to SETUP.
 */
@Composable
private fun SetupContent(
    state: HistoryTransferUiState,
    onStart: (HistoryTransferStartRequest) -> Unit
) {
    // The role decides the chips, the consent wording, the button label and whether a target is
    // required.
    var role by rememberSaveable { mutableStateOf(HistoryTransferRole.SOURCE) }
    var consentConfirmed by rememberSaveable { mutableStateOf(false) }
    var selectedTargetDeviceId by rememberSaveable { mutableStateOf<String?>(null) }
    val sourceRoleSelected = role == HistoryTransferRole.SOURCE
    SectionTitle(stringResource(R.string.history_transfer_role_title))
    Text(
        text = stringResource(R.string.history_transfer_role_body),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        FilterChip(
            selected = sourceRoleSelected,
            onClick = { role = HistoryTransferRole.SOURCE },
            label = { Text(stringResource(R.string.send)) }
        )
        FilterChip(
            selected = role == HistoryTransferRole.TARGET,
            onClick = { role = HistoryTransferRole.TARGET },
            label = { Text(stringResource(R.string.history_transfer_role_target)) }
        )
    }
    if (sourceRoleSelected) {
        Spacer(Modifier.height(16.dp))
        SectionTitle(stringResource(R.string.history_transfer_target_picker))
        // Shows one full-width chip per entry in state.targets, with single selection keyed by
        // deviceId. The label shows only the first 8 characters of the id; a shorter id is shown
        // whole.
        state.targets.forEach { target ->
            FilterChip(
                selected = selectedTargetDeviceId == target.deviceId,
                onClick = { selectedTargetDeviceId = target.deviceId },
                label = {
                    Text("${target.name} · ${target.platform} · ${target.deviceId.take(8)}")
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 6.dp)
            )
        }
    }
    Spacer(Modifier.height(22.dp))
    SectionTitle(stringResource(R.string.history_transfer_scope_title))
    TransferCard {
        Text(stringResource(R.string.history_transfer_text_only_title))
        Text(
            text = stringResource(R.string.history_transfer_text_only_body),
            modifier = Modifier.padding(top = 6.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
    Spacer(Modifier.height(16.dp))
    SectionTitle(stringResource(R.string.history_transfer_transport_title))
    // Only the LAN row reflects runtime state, through state.available. The NFC and Bluetooth rows
    // are always disabled and show the planned label.
    TransportRow(
        title = stringResource(R.string.history_transfer_lan),
        status = if (state.available) {
            stringResource(R.string.history_transfer_lan_ready)
        } else {
            stringResource(R.string.history_transfer_unavailable)
        },
        enabled = state.available
    )
    TransportRow(
        title = stringResource(R.string.history_transfer_nfc),
        status = stringResource(R.string.history_transfer_planned),
        enabled = false
    )
    TransportRow(
        title = stringResource(R.string.history_transfer_bluetooth),
        status = stringResource(R.string.history_transfer_planned),
        enabled = false
    )
    // Uses the generic unavailable text when state.unavailableReason is null. error = false keeps
    // the neutral banner colours.
    if (!state.available) {
        StatusBanner(
            text = state.unavailableReason
                ?: stringResource(R.string.history_transfer_unavailable_body),
            error = false
        )
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 14.dp),
        verticalAlignment = Alignment.Top
    ) {
        Checkbox(
            checked = consentConfirmed,
            onCheckedChange = { consentConfirmed = it }
        )
        // The wording switches with the role, but both roles share one consentConfirmed flag.
        // Ticking it and then changing role leaves it ticked.
        Text(
            text = if (sourceRoleSelected) {
                stringResource(R.string.history_transfer_source_consent)
            } else {
                stringResource(R.string.history_transfer_target_consent)
            },
            modifier = Modifier
                .weight(1f)
                .padding(top = 10.dp),
            style = MaterialTheme.typography.bodyMedium
        )
    }
    // Example: available = true and consent ticked, role SOURCE with no chip picked gives false,
    // and picking a chip makes it true. For TARGET the device selection is ignored, and only
    // availability and consent count.
    val readyToStart = state.available &&
        consentConfirmed &&
        (role == HistoryTransferRole.TARGET || selectedTargetDeviceId != null)
    // The button stays disabled until readyToStart is true, so every request sent from here has
    // consentAccepted = true.
    Button(
        onClick = {
            onStart(
                HistoryTransferStartRequest(
                    role = role,
                    consentAccepted = consentConfirmed,
                    targetDeviceId = selectedTargetDeviceId
                )
            )
        },
        enabled = readyToStart,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
    ) {
        Text(
            if (sourceRoleSelected) {
                stringResource(R.string.history_transfer_find_target)
            } else {
                stringResource(R.string.history_transfer_wait_source)
            }
        )
    }
    SecurityNotice()
}

/**
 * Shown on the receiving side. The body names the source device, or the unknown-device string when
 * sourceDeviceName is null. Accept and Decline go straight to the caller with no confirmation.
 */
@Composable
private fun ConsentContent(
    state: HistoryTransferUiState,
    onAccept: () -> Unit,
    onDecline: () -> Unit
) {
    StageHeading(
        title = stringResource(R.string.history_transfer_consent_title),
        body = stringResource(
            R.string.history_transfer_consent_body,
            state.sourceDeviceName ?: stringResource(R.string.history_transfer_unknown_device)
        )
    )
    TransferCard {
        DevicePair(state)
        HorizontalDivider(Modifier.padding(vertical = 12.dp))
        Text(
            stringResource(R.string.history_transfer_text_only_title),
            fontWeight = FontWeight.SemiBold
        )
        Text(
            text = stringResource(R.string.history_transfer_copy_not_move),
            modifier = Modifier.padding(top = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
    Button(
        onClick = onAccept,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 18.dp)
    ) {
        Text(stringResource(R.string.history_transfer_accept))
    }
    OutlinedButton(
        onClick = onDecline,
        modifier = Modifier.fillMaxWidth()
    ) {
        Text(stringResource(R.string.decline))
    }
    SecurityNotice()
}

@Composable
private fun DiscoveryContent(
    state: HistoryTransferUiState,
    onSelectPeer: (String) -> Unit,
    onCancel: () -> Unit
) {
    StageHeading(
        title = stringResource(R.string.history_transfer_discovering_title),
        body = stringResource(R.string.history_transfer_discovering_body)
    )
    // Called without a progress value, so the bar is indeterminate while peers are searched for.
    LinearProgressIndicator(Modifier.fillMaxWidth())
    // Each discovered peer becomes a button that sends its serviceName, not its label, to
    // onSelectPeer. An empty list leaves only the moving bar and no choices.
    state.discoveredPeers.forEach { peer ->
        Button(
            onClick = { onSelectPeer(peer.serviceName) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
        ) {
            Text(peer.label)
        }
    }
    DevicePair(state)
    CancelButton(onCancel)
    PlannedFallbackNotice()
}

/**
 * Draws determinate progress from state.progress. When progress is null, the bar and percentage
 * show 0 and ProgressDetails draws nothing.
 */
@Composable
private fun ProgressContent(
    state: HistoryTransferUiState,
    onCancel: () -> Unit
) {
    val progress = state.progress
    StageHeading(
        title = stringResource(R.string.history_transfer_progress_title),
        body = stringResource(R.string.history_transfer_progress_body)
    )
    LinearProgressIndicator(
        progress = { progress?.fraction ?: 0f },
        modifier = Modifier.fillMaxWidth()
    )
    // getPercentInstance scales the fraction by 100 for the default locale. For example, a
    // fraction of 0.42 prints as 42% in an English locale.
    Text(
        text = NumberFormat.getPercentInstance().format(progress?.fraction ?: 0f),
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp),
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.End
    )
    ProgressDetails(progress)
    DevicePair(state)
    CancelButton(onCancel)
}

/**
 * Has no measurable progress, so it uses an indeterminate bar. Its Cancel goes through safeBack
 * and therefore opens the confirmation dialog.
 */
@Composable
private fun VerifyingContent(
    state: HistoryTransferUiState,
    onCancel: () -> Unit
) {
    StageHeading(
        title = stringResource(R.string.history_transfer_verifying_title),
        body = stringResource(R.string.history_transfer_verifying_body)
    )
    LinearProgressIndicator(Modifier.fillMaxWidth())
    DevicePair(state)
    CancelButton(onCancel)
}

/**
 * Same layout as VerifyingContent, but the button carries the stop-safely label. It still goes
 * through safeBack, so the confirmation dialog comes first.
 */
@Composable
private fun FinalizingContent(
    state: HistoryTransferUiState,
    onCancel: () -> Unit
) {
    StageHeading(
        title = stringResource(R.string.history_transfer_finalizing_title),
        body = stringResource(R.string.history_transfer_finalizing_body)
    )
    LinearProgressIndicator(Modifier.fillMaxWidth())
    DevicePair(state)
    OutlinedButton(
        onClick = onCancel,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 18.dp)
    ) { Text(stringResource(R.string.history_transfer_stop_safely)) }
}

/**
 * Report rows appear only when state.report is non-null; without a report the heading and Done
 * still show. Done calls onDone, not onCancel.
 */
@Composable
private fun CompletedContent(
    state: HistoryTransferUiState,
    onDone: () -> Unit
) {
    val report = state.report
    StageHeading(
        title = stringResource(R.string.history_transfer_complete_title),
        body = stringResource(R.string.history_transfer_complete_body)
    )
    if (report != null) {
        TransferCard {
            ReportRow(stringResource(R.string.history_transfer_report_chats), report.importedChats)
            ReportRow(
                stringResource(R.string.history_transfer_report_messages),
                report.importedMessages
            )
            ReportRow(
                stringResource(R.string.history_transfer_report_existing),
                report.alreadyPresentMessages
            )
            ReportRow(
                stringResource(R.string.history_transfer_report_skipped),
                report.skippedMessages
            )
        }
    }
    Button(
        onClick = onDone,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 18.dp)
    ) {
        Text(stringResource(R.string.done))
    }
}

@Composable
private fun ErrorContent(
    state: HistoryTransferUiState,
    onRetry: () -> Unit,
    onCancel: () -> Unit
) {
    StageHeading(
        title = stringResource(R.string.history_transfer_error_title),
        body = state.errorMessage ?: stringResource(R.string.history_transfer_error_body)
    )
    // Adds the integrity banner when errorMessage contains "security" in any letter case. A null
    // message shows only the generic body and no banner.
    if (state.errorMessage?.contains("security", ignoreCase = true) == true) {
        StatusBanner(stringResource(R.string.history_transfer_error_integrity), error = true)
    }
    // Retry and Close both call straight out. Close uses onCancel with no dialog.
    Button(
        onClick = onRetry,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 18.dp)
    ) { Text(stringResource(R.string.retry)) }
    OutlinedButton(
        onClick = onCancel,
        modifier = Modifier.fillMaxWidth()
    ) { Text(stringResource(R.string.close)) }
}

@Composable
private fun SectionTitle(text: String) {
    Text(
        text = text,
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelLarge
    )
}

@Composable
private fun StageHeading(title: String, body: String) {
    Text(
        text = title,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.headlineSmall
    )
    Text(
        text = body,
        modifier = Modifier.padding(top = 8.dp, bottom = 20.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium
    )
}

/**
 * Shared card. The first padding sits outside the rounded background and the later padding(16.dp)
 * sits inside it, because modifier order decides which side of the background each padding falls
 * on.
 */
@Composable
private fun TransferCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .background(
                MaterialTheme.colorScheme.surface,
                RoundedCornerShape(16.dp)
            )
            .padding(16.dp),
        content = content
    )
}

/**
 * enabled changes only the colours and the trailing availability label; the row handles no clicks.
 */
@Composable
private fun TransportRow(title: String, status: String, enabled: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(
                text = title,
                color = if (enabled) {
                    MaterialTheme.colorScheme.onSurface
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = status,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Text(
            text = if (enabled) {
                stringResource(R.string.history_transfer_available)
            } else {
                stringResource(R.string.history_transfer_not_available)
            },
            color = if (enabled) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
            style = MaterialTheme.typography.labelMedium
        )
    }
}

/**
 * Each line falls back to the unknown-device string on its own, so one device can be named while
 * the other is not.
 */
@Composable
private fun DevicePair(state: HistoryTransferUiState) {
    TransferCard {
        Text(
            stringResource(
                R.string.history_transfer_source_device,
                state.sourceDeviceName ?: stringResource(R.string.history_transfer_unknown_device)
            )
        )
        Text(
            text = stringResource(
                R.string.history_transfer_target_device,
                state.targetDeviceName ?: stringResource(R.string.history_transfer_unknown_device)
            ),
            modifier = Modifier.padding(top = 6.dp)
        )
    }
}

/**
 * Counts are passed as completed-then-total format arguments. Byte values go through formatBytes
 * first.
 */
@Composable
private fun ProgressDetails(progress: HistoryTransferProgress?) {
    if (progress == null) return
    TransferCard {
        Text(
            stringResource(
                R.string.history_transfer_progress_chats,
                progress.completedChats,
                progress.totalChats
            )
        )
        Text(
            text = stringResource(
                R.string.history_transfer_progress_messages,
                progress.transferredMessages,
                progress.totalMessages
            ),
            modifier = Modifier.padding(top = 6.dp)
        )
        Text(
            text = stringResource(
                R.string.history_transfer_progress_bytes,
                progress.transferredBytes.formatBytes(),
                progress.totalBytes.formatBytes()
            ),
            modifier = Modifier.padding(top = 6.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * The value is grouped for the default locale, so 12345 shows as 12,345 in an English locale.
 */
@Composable
private fun ReportRow(label: String, value: Int) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(
            text = NumberFormat.getIntegerInstance().format(value),
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Used by DiscoveryContent, ProgressContent and VerifyingContent. The callback it is given decides
 * whether a confirmation appears.
 */
@Composable
private fun CancelButton(onCancel: () -> Unit) {
    OutlinedButton(
        onClick = onCancel,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 18.dp)
    ) { Text(stringResource(R.string.cancel)) }
}

@Composable
private fun SecurityNotice() {
    StatusBanner(
        text = stringResource(R.string.history_transfer_security_notice),
        error = false
    )
}

@Composable
private fun PlannedFallbackNotice() {
    StatusBanner(
        text = stringResource(R.string.history_transfer_fallback_notice),
        error = false
    )
}

/**
 * error selects the error-container colours. In this screen every call passes false except the
 * integrity warning in ErrorContent.
 */
@Composable
private fun StatusBanner(text: String, error: Boolean) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 16.dp)
            .background(
                if (error) MaterialTheme.colorScheme.errorContainer
                else MaterialTheme.colorScheme.secondaryContainer,
                RoundedCornerShape(14.dp)
            )
            .padding(14.dp),
        color = if (error) MaterialTheme.colorScheme.onErrorContainer
        else MaterialTheme.colorScheme.onSecondaryContainer,
        style = MaterialTheme.typography.bodySmall
    )
}

/**
 * Uses 1024-based units with one decimal place. Example: 1536 is below 1024*1024, so it becomes
 * 1536/1024 = 1.5 and prints 1.5 KB. 1023 prints as 1023 B with no decimals. Anything from 1024³
 * up is shown in GB. format uses the default locale, so the decimal separator may be a comma.
 */
private fun Long.formatBytes(): String {
    val kilobyte = 1024.0
    val value = toDouble()
    return when {
        value < kilobyte -> "$this B"
        value < kilobyte * kilobyte -> "%.1f KB".format(value / kilobyte)
        value < kilobyte * kilobyte * kilobyte -> "%.1f MB".format(value / kilobyte / kilobyte)
        else -> "%.1f GB".format(value / kilobyte / kilobyte / kilobyte)
    }
}

/**
 * Has an else branch, so any stage not listed here, including a newly added one, cancels without a
 * dialog.
 */
private fun HistoryTransferStage.requiresSafeCancellation(): Boolean = when (this) {
    HistoryTransferStage.TRANSFERRING,
    HistoryTransferStage.VERIFYING,
    HistoryTransferStage.FINALIZING -> true
    else -> false
}

/**
 * Lists every stage and has no else branch, so a new enum stage will not compile until it is
 * classified here.
 */
private fun HistoryTransferStage.isTransferSessionActive(): Boolean = when (this) {
    HistoryTransferStage.SETUP,
    HistoryTransferStage.COMPLETED,
    HistoryTransferStage.ERROR -> false
    HistoryTransferStage.AWAITING_CONSENT,
    HistoryTransferStage.DISCOVERING,
    HistoryTransferStage.TRANSFERRING,
    HistoryTransferStage.VERIFYING,
    HistoryTransferStage.FINALIZING -> true
}
