/*
 * Redraws the message edit view for each edit state the model emits.
 */
package com.belmeza.messenger

internal suspend fun collectMessageEdits(activity: MainActivity) {
    activity.messageEditModel.state.collect(MessageEditCollector(activity))
}
