/*
 * Tallies chats and messages imported, messages already present and messages skipped.
 */
package com.belmeza.messenger.ui.historytransfer

data class HistoryTransferReport(
    val importedChats: Int,
    val importedMessages: Int,
    val alreadyPresentMessages: Int,
    val skippedMessages: Int,
)
