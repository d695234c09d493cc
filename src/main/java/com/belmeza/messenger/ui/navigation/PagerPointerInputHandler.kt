/*
 * Writes into a shared state flag whether any pointer is currently pressed over the pager,
 * updating it on every pointer event.
 */
package com.belmeza.messenger.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class PagerPointerInputHandler(
    private val pagerPointerHeld: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke(): Unit =
        try {
            awaitPointerEventScope {
                while (true) {
                    // The Initial pass sees each event before child content can consume it, so
                    // presses still count when inner content handles them.
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    pagerPointerHeld.value = event.changes.any { it.pressed }
                }
            }
        } finally {
            // The loop only ends by cancellation, so the flag is reset here even if input stops
            // mid-press.
            pagerPointerHeld.value = false
        }
}
