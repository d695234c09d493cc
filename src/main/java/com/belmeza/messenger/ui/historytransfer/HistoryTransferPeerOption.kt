/*
 * Holds a peer choice as a service name paired with a label.
 */
package com.belmeza.messenger.ui.historytransfer

data class HistoryTransferPeerOption(
    val serviceName: String,
    val label: String,
)
