/*
 * Compose screens for browsing launch logs kept on the device: a diagnostics row leads to a list
 * of log summaries, and opening one shows its entries page by page with a text filter. Each screen
 * reads through an optional LocalLogStore, runs store calls on Dispatchers.IO, and writes results
 * into Compose state so the UI recomposes. The list screen reloads after a confirmed delete.
 * Paging on the detail screen goes through loadLogDetail, which tracks the next offset, the end of
 * the log and a cap on entries held.
 */
package com.belmeza.messenger.ui.diagnostics

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belmeza.messenger.R
import com.belmeza.messenger.diagnostics.LaunchLogSummary
import com.belmeza.messenger.diagnostics.LocalLogStore
import com.belmeza.messenger.diagnostics.LogEntry
import com.belmeza.messenger.ui.components.navigation.MessengerDetailScaffold
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Cap on how many entries LogDetailScreen keeps for one log; once it is reached, paging stops and
 * a notice showing this number appears.
 */
private const val MAX_VISIBLE_ENTRIES = 500
/**
 * Largest page requested per load; loadLogDetail asks for fewer when fewer slots than this remain
 * under the cap.
 */
private const val PAGE_SIZE = 100

@Composable
fun DiagnosticsScreen(
    onBack: () -> Unit,
    onLogs: () -> Unit,
) {
    MessengerDetailScaffold(stringResource(R.string.diagnostics_title), onBack) {
        // The whole padded row is the tap target, so tapping either the title or the description
        // calls onLogs.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onLogs)
                .padding(20.dp),
        ) {
            Text(stringResource(R.string.logs_title), style = MaterialTheme.typography.titleMedium)
            Text(
                text = stringResource(R.string.logs_local_description),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
fun LogsScreen(
    store: LocalLogStore?,
    onBack: () -> Unit,
    onOpen: (String) -> Unit,
) {
    val context = LocalContext.current
    // Summaries start empty, so the empty-state text shows until the first IO load finishes.
    val logs = remember { mutableStateOf<List<LaunchLogSummary>>(emptyList()) }
    // Summary awaiting delete confirmation; a non-null value shows the dialog below, and this
    // state is passed to each row.
    val selected = remember { mutableStateOf<LaunchLogSummary?>(null) }
    val scope = rememberCoroutineScope()
    // Reruns whenever a different store instance is passed; a null store yields an empty list.
    LaunchedEffect(store) { refreshLogs(store, logs) }
    MessengerDetailScaffold(stringResource(R.string.logs_title), onBack, scrollableContent = false) {
        if (logs.value.isEmpty()) {
            Text(stringResource(R.string.logs_empty), modifier = Modifier.padding(20.dp))
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                items(logs.value.size, LogsItemKey({ it.id }, logs.value), LogsItemContentType(LogsNoContentType, logs.value)) { index ->
                    LogSummaryRow(logs.value[index], onOpen, context, selected)
                }
            }
        }
    }
    // The dialog captures the selected summary as item, so the delete launched on confirm still
    // has its id after the selection is cleared at once. The list reloads only after the IO delete
    // returns, which keeps it in step with the store.
    selected.value?.let { item ->
        AlertDialog(
            onDismissRequest = { selected.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch { withContext(Dispatchers.IO) { store?.delete(item.id) }; refreshLogs(store, logs) }
                        selected.value = null
                    },
                    content = DiagnosticsLabels.confirmDeleteLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { selected.value = null }, content = DiagnosticsLabels.cancelLabel)
            },
            title = DiagnosticsLabels.deleteTitle,
            text = DiagnosticsLabels.deleteBody,
        )
    }
}

private suspend fun refreshLogs(
    store: LocalLogStore?,
    state: MutableState<List<LaunchLogSummary>>
) {
    // Store access runs on IO and the result is assigned back on the caller's context; a null
    // store becomes an empty list through orEmpty.
    state.value = withContext(Dispatchers.IO) {
        store?.summaries().orEmpty()
    }
}

@Composable
fun LogDetailScreen(
    store: LocalLogStore?,
    logId: String,
    onBack: () -> Unit,
) {
    // Entries and paging flags are keyed on logId, so opening another log starts from empty; query
    // is not keyed and keeps its text across a log change.
    val entries = remember(logId) { mutableStateOf<List<LogEntry>>(emptyList()) }
    val query = remember { mutableStateOf("") }
    val nextOffset = remember(logId) { mutableStateOf(0L) }
    val endReached = remember(logId) { mutableStateOf(false) }
    val displayLimitReached = remember(logId) { mutableStateOf(false) }
    // False when store is null, because logId is non-null; only the log whose id matches activeId
    // gets the Refresh button.
    val isActive = store?.activeId == logId
    val scope = rememberCoroutineScope()
    // The first load for a log always uses reset, so it fetches from offset 0.
    LaunchedEffect(store, logId) {
        loadLogDetail(nextOffset, entries, displayLimitReached, store, logId, endReached, reset = true)
    }
    // Filtering covers only entries already loaded, not the rest of the log. A blank query shows
    // them all; otherwise category, message or level must contain the query, ignoring case.
    val visible = remember(entries.value, query.value) {
        if (query.value.isBlank()) entries.value
        else entries.value.filter {
            it.category.contains(query.value, ignoreCase = true) ||
                it.message.contains(query.value, ignoreCase = true) ||
                it.level.contains(query.value, ignoreCase = true)
        }
    }
    val scheme = MaterialTheme.colorScheme
    // Rebuilt only when the colorScheme instance changes, so recompositions reuse one palette.
    val palette = remember(scheme) {
        LogSyntaxPalette(
            plain = scheme.onSurfaceVariant,
            keyword = scheme.secondary,
            error = scheme.error,
            category = scheme.tertiary,
            symbol = scheme.primary,
            timestamp = scheme.onSurfaceVariant,
            number = scheme.primary,
            warning = scheme.tertiary,
            string = scheme.secondary,
            debug = scheme.onSurfaceVariant,
            info = scheme.onSurface,
        )
    }
    MessengerDetailScaffold(stringResource(R.string.log_view_title), onBack, scrollableContent = false) {
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            label = DiagnosticsLabels.searchLabel,
            singleLine = true,
        )
        LazyColumn(Modifier.fillMaxSize()) {
            items(visible.size, contentType = LogDetailItemContentType(LogDetailNoContentType, visible)) { index -> LogEntryRow(visible[index], palette) }
            item {
                // Load more appears only while the log has more entries and the cap is not hit; at
                // the cap, the notice below takes its place.
                if (!endReached.value && !displayLimitReached.value) {
                    TextButton(
                        onClick = {
                            scope.launch {
                                loadLogDetail(
                                    nextOffset,
                                    entries,
                                    displayLimitReached,
                                    store,
                                    logId,
                                    endReached,
                                    reset = false
                                )
                            }
                        },
                        content = DiagnosticsLabels.loadMoreLabel,
                    )
                }
                if (displayLimitReached.value) {
                    Text(
                        stringResource(R.string.log_display_limit, MAX_VISIBLE_ENTRIES),
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Refresh reloads the active log from the start with reset, which replaces the
                // loaded entries and recomputes the flags from the new first page.
                if (isActive) {
                    TextButton(
                        onClick = {
                            scope.launch {
                                loadLogDetail(
                                    nextOffset,
                                    entries,
                                    displayLimitReached,
                                    store,
                                    logId,
                                    endReached,
                                    reset = true
                                )
                            }
                        },
                        content = DiagnosticsLabels.refreshLabel,
                    )
                }
            }
        }
    }
}

// Loads the next page of entries, never holding more than MAX_VISIBLE_ENTRIES in memory.
internal suspend fun loadLogDetail(
    nextOffset: MutableState<Long>,
    entries: MutableState<List<LogEntry>>,
    displayLimitReached: MutableState<Boolean>,
    store: LocalLogStore?,
    logId: String,
    endReached: MutableState<Boolean>,
    reset: Boolean
) {
    // Reset starts at offset 0 with the full cap; otherwise paging continues from the store's
    // reported next offset with only the unused slots. Example: with 450 loaded, remaining is 50,
    // so the page asks for minOf(100, 50) = 50.
    val offset = if (reset) 0L else nextOffset.value
    val remaining = if (reset) MAX_VISIBLE_ENTRIES else MAX_VISIBLE_ENTRIES - entries.value.size
    // Already full, so the limit is flagged without calling the store.
    if (remaining <= 0) {
        displayLimitReached.value = true; return
    }
    val result = withContext(Dispatchers.IO) {
        store?.page(logId, offset, minOf(PAGE_SIZE, remaining))
    }
    // A null result, from a null store or a null page, leaves all state unchanged.
    if (result != null) {
        entries.value = if (reset) result.entries else entries.value + result.entries
        nextOffset.value = result.nextOffset
        endReached.value = result.endReached
        // The notice shows only when the cap is reached and the store reports more entries; if
        // exactly 500 entries end the log, neither the button nor the notice appears.
        displayLimitReached.value = entries.value.size >= MAX_VISIBLE_ENTRIES && !result.endReached
    }
}

/**
 * Formats epoch milliseconds in the default locale's date-and-time style.
 */
internal fun formatDate(value: Long): String =
    DateFormat.getDateTimeInstance().format(Date(value))

/**
 * Like formatDate, but shows only the time of day.
 */
internal fun formatTime(value: Long): String = DateFormat.getTimeInstance().format(Date(value))
