/*
 * Maps a list index to the content type of that log entry; out-of-range indices throw.
 */
package com.belmeza.messenger.ui.diagnostics

internal class LogDetailItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<com.belmeza.messenger.diagnostics.LogEntry>
) : (kotlin.Int) -> kotlin.Any? {
    override fun invoke(index: kotlin.Int): kotlin.Any? = contentType(items[index])
}
