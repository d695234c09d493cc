/*
 * Exposes NavigationEventInput's dispatch calls so the edge gesture can push start, progress,
 * cancel and complete back events to the dispatcher.
 */
package com.belmeza.messenger.ui.navigation

import androidx.navigationevent.NavigationEvent
import androidx.navigationevent.NavigationEventInput

class EdgeBackInput : NavigationEventInput() {
    fun start(event: NavigationEvent) {
        dispatchOnBackStarted(event)
    }

    fun progress(event: NavigationEvent) {
        dispatchOnBackProgressed(event)
    }

    fun cancel() {
        dispatchOnBackCancelled()
    }

    fun complete() {
        dispatchOnBackCompleted()
    }
}
