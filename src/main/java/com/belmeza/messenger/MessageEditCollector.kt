/*
 * Flow collector that redraws the message edit UI from the activity's own state on each emission;
 * the emitted value is not read.
 */
package com.belmeza.messenger

import com.belmeza.messenger.ui.chat.MessageEditState
import kotlinx.coroutines.flow.FlowCollector

internal class MessageEditCollector(private val activity: MainActivity) : FlowCollector<MessageEditState> {
    override suspend fun emit(value: MessageEditState) = activity.renderMessageEdit()
}
