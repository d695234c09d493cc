package com.belmeza.messenger

/**
 * Suspends for as long as the acceptance flow keeps emitting, so it should run in a coroutine tied
 * to the activity's lifetime.
 */
internal suspend fun MainActivity.watchMessageEditAcceptance() {
    messageEditModel.acceptance.collect(
        MessageEditAcceptanceCollector(this)
    )
}
