/*
 * When invoked with no arguments, calls the open callback with the summary's id.
 */
package com.belmeza.messenger.ui.diagnostics

import com.belmeza.messenger.diagnostics.LaunchLogSummary

internal class LogSummaryOpenAction(
    private val onOpen: (String) -> Unit,
    private val log: LaunchLogSummary
) : () -> kotlin.Unit {
    override fun invoke() = onOpen(log.id)
}
