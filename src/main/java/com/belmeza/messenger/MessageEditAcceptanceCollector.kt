/*
 * Handles message edit acceptances and skips null ones. Each acceptance is acknowledged by its
 * revision, and a sync is requested only when it matches this activity's database path and device.
 */
package com.belmeza.messenger

import com.belmeza.messenger.ui.chat.MessageEditAcceptance
import kotlinx.coroutines.flow.FlowCollector

internal class MessageEditAcceptanceCollector(
    private val activity: MainActivity
) : FlowCollector<MessageEditAcceptance?> {
    override suspend fun emit(value: MessageEditAcceptance?) {
        val acceptance = value ?: return
        activity.messageEditModel.acknowledgeAcceptance(acceptance.revision)
        // An acceptance for another database or device is still acknowledged but starts no sync.
        if (acceptance.scope.databasePath == activity.databasePath && acceptance.scope.deviceId == activity.deviceId) {
            activity.requestSync()
        }
    }
}
