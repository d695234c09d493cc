/*
 * When invoked, writes the captured summary into the delete-target state, so composables that read
 * that state recompose with it.
 */
package com.belmeza.messenger.ui.diagnostics

import com.belmeza.messenger.diagnostics.LaunchLogSummary

internal class SetDeleteTargetAction(
    private val log: LaunchLogSummary,
    private val deleteTarget: androidx.compose.runtime.MutableState<com.belmeza.messenger.diagnostics.LaunchLogSummary?>
) : () -> kotlin.Unit {
    override fun invoke() {
        deleteTarget.value = log
    }
}
