/*
 * Takes (dragged, scrolling, page) triples and selects the matching top-level destination once a
 * drag-started scroll comes to rest.
 */
package com.belmeza.messenger.ui.navigation

import kotlin.enums.EnumEntries
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class TopLevelSelectionCollector<T>(
    private val userGesture: Ref.BooleanRef,
    private val rootActive: Boolean,
    private val navigator: MessengerNavigationState,
    private val roots: EnumEntries<TopLevelDestination>,
) : FlowCollector<Triple<Boolean, Boolean, Int>> {
    override suspend fun emit(value: Triple<Boolean, Boolean, Int>) {
        val (dragged, scrolling, page) = value
        if (dragged) {
            // The shared flag persists across emissions until a non-scrolling value arrives, and a
            // dragged, non-scrolling value clears it in the same call.
            userGesture.element = true
        }
        // Once a user-driven scroll has stopped, select the page it landed on.
        if (userGesture.element && !scrolling) {
            userGesture.element = false
            // The page number indexes the enum entries directly, so page 2 selects the third
            // entry; when the root is inactive the flag is still cleared.
            if (rootActive) navigator.selectTopLevel(roots[page])
        }
    }
}
