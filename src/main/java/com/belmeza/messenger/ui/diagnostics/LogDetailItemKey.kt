/*
 * Maps a list index to the key that the given function returns for that log entry.
 */
package com.belmeza.messenger.ui.diagnostics

private class LogDetailItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<com.belmeza.messenger.diagnostics.LogEntry>
) : (kotlin.Int) -> kotlin.Any? {
    override fun invoke(index: kotlin.Int): kotlin.Any? = key(items[index])
}
