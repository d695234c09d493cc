/*
 * Renders one entry in the log list as a clickable column. The first line is the current-launch
 * label for the active log, or the formatted start time for any other log. The second line
 * combines the short file size with an active or completed status. Tapping the row runs an open
 * action built from onOpen and the file. Completed logs also get a delete button, whose action is
 * given the caller-owned deleteTarget state.
 */
package com.belmeza.messenger.ui.diagnostics

import android.content.Context
import android.text.format.Formatter
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belmeza.messenger.R
import com.belmeza.messenger.diagnostics.LaunchLogSummary

/**
 * Row content for one log file in a lazy list.
 */
@Composable
fun LogSummaryRow(
    file: LaunchLogSummary,
    onOpen: (String) -> Unit,
    context: Context,
    deleteTarget: MutableState<LaunchLogSummary?>,
) {
            // Keyed on onOpen and file, so the same action object is kept across recompositions
            // and rebuilt only when either of them changes.
            val onClick = remember(onOpen, file) { LogSummaryOpenAction(onOpen, file) }
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onClick)
                        .padding(horizontal = 20.dp, vertical = 14.dp),
            ) {
                Column {
                    Text(
                        text = if (file.active) stringResource(R.string.logs_current_launch) else formatDate(file.startedAtMs),
                    )
                    // The logs_status resource takes two arguments in this order: the formatted
                    // file size, then the localized active or completed word.
                    Text(
                        text =
                            stringResource(
                                R.string.logs_status,
                                Formatter.formatShortFileSize(context, file.sizeBytes),
                                stringResource(if (file.active) R.string.logs_active else R.string.logs_completed),
                            ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The running launch's log cannot be deleted.
                if (!file.active) {
                    // Only file is a key, so this action is rebuilt when the row starts showing a
                    // different log.
                    val onDelete =
                        remember(file) {
                            SetDeleteTargetAction(file, deleteTarget)
                        }
                    androidx.compose.material3.TextButton(onClick = onDelete, content = DiagnosticsLabels.rowDeleteLabel)
                }
            }
}
