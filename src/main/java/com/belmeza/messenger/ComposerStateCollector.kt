/*
 * Reacts to each composer state by reapplying the draft and, on the home screen, redrawing the
 * conversation list. Only when the outbox revision changes does it record the new revision, redraw
 * the open chat's messages and request a sync.
 */
package com.belmeza.messenger

import com.belmeza.messenger.ui.chat.ComposerState
import kotlinx.coroutines.flow.FlowCollector

internal class ComposerStateCollector(
    private val activity: MainActivity
) : FlowCollector<ComposerState> {
    override suspend fun emit(value: ComposerState) {
        activity.applyComposerDraft()
        if (activity.screen == MainActivity.Screen.HOME) activity.renderConversationList()
        // The revision is stored before rendering, so a repeated emission with the same revision
        // does no redraw or sync.
        if (value.outboxRevision != activity.lastOutboxRevision) {
            activity.lastOutboxRevision = value.outboxRevision
            if (activity.screen == MainActivity.Screen.CHAT) {
                activity.renderMessages(activity.selectedConversation())
            }
            activity.requestSync()
        }
    }
}
