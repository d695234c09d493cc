/*
 * Maps a list index to the content type of that launch log summary; out-of-range indices throw.
 */
package com.belmeza.messenger.ui.diagnostics

internal class LogsItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<com.belmeza.messenger.diagnostics.LaunchLogSummary>
) : (kotlin.Int) -> kotlin.Any? {
    override fun invoke(index: kotlin.Int): kotlin.Any? = contentType(items[index])
}
