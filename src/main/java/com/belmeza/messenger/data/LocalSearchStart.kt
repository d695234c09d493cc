/*
 * Result of starting a search; its handle and cursor are what next later takes.
 */
package com.belmeza.messenger.data

data class LocalSearchStart(
    val handle: String,
    val cursor: String,
    val revision: Long,
    val preparing: Boolean
)
