/*
 * Suspends while loadLogDetail runs, passing the offset, entries, display-limit flag, store, log
 * id and end flag unchanged and in that order, with false as the last argument.
 */
package com.belmeza.messenger.ui.diagnostics

private suspend fun logDetailLoadFirst(
    nextOffset: androidx.compose.runtime.MutableState<kotlin.Long>,
    entries: androidx.compose.runtime.MutableState<kotlin.collections.List<com.belmeza.messenger.diagnostics.LogEntry>>,
    displayLimitReached: androidx.compose.runtime.MutableState<kotlin.Boolean>,
    store: com.belmeza.messenger.diagnostics.LocalLogStore,
    logId: kotlin.String,
    endReached: androidx.compose.runtime.MutableState<kotlin.Boolean>
): kotlin.Unit = loadLogDetail(
    nextOffset,
    entries,
    displayLimitReached,
    store,
    logId,
    endReached,
    false
)
