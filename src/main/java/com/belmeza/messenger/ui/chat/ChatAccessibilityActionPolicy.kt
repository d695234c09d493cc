/*
 * Chooses the accessibility actions for a chat item: attachments get reply and save, plus delete
 * when they are the user's own, and calls get answer only when an incoming call is live.
 */
package com.belmeza.messenger.ui.chat

internal object ChatAccessibilityActionPolicy {
    fun attachmentActions(own: Boolean): List<ChatAccessibilityAction> = buildList {
        add(ChatAccessibilityAction.REPLY)
        add(ChatAccessibilityAction.SAVE)
        if (own) add(ChatAccessibilityAction.DELETE)
    }

    fun callActions(liveIncoming: Boolean): List<ChatAccessibilityAction> = if (liveIncoming) {
        listOf(ChatAccessibilityAction.ANSWER)
    } else {
        emptyList()
    }
}
