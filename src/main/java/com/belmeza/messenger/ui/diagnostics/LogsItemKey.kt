/*
 * Maps a list index to the non-null key that the given function returns for that launch log
 * summary.
 */
package com.belmeza.messenger.ui.diagnostics

internal class LogsItemKey(
    private val key: (com.belmeza.messenger.diagnostics.LaunchLogSummary) -> Any,
    private val items: List<com.belmeza.messenger.diagnostics.LaunchLogSummary>
) : (kotlin.Int) -> kotlin.Any {
    override fun invoke(index: kotlin.Int): kotlin.Any = key(items[index])
}
