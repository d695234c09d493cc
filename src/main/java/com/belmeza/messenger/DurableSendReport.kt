/*
 * Carries two counts, transferred and deferred, with data-class equality and copy.
 */
package com.belmeza.messenger

data class DurableSendReport(
    val transferred: Int,
    val deferred: Int,
)
