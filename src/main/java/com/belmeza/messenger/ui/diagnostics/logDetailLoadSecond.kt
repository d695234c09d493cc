/*
 * Does the same forwarding as logDetailLoadFirst: the six inputs go to loadLogDetail unchanged and
 * in the same order, followed by false, so both wrappers load in the same way.
 */
package com.belmeza.messenger.ui.diagnostics

private suspend fun logDetailLoadSecond(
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
