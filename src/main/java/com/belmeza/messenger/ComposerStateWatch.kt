/*
 * Feeds chat composer state emissions into ComposerStateCollector for this activity.
 */
package com.belmeza.messenger

internal suspend fun MainActivity.watchComposerState() {
    chatComposerModel.state.collect(
        ComposerStateCollector(this)
    )
}
