/*
 * Transport contract: publish an offer JSON, report its outcome to a listener, then stop.
 */
package com.belmeza.messenger.history

/** Bootstrap transport abstraction. */
interface HistoryTransferBootstrap {
    val capability: BootstrapCapability
    fun publishOffer(offerJson: String, listener: BootstrapListener)
    fun stop()
}
