/*
 * Implements the bootstrap contract as a transport that is never available: its capability is
 * marked unavailable and every published offer fails with that reason.
 */
package com.belmeza.messenger.history

class BluetoothOfferBootstrap : HistoryTransferBootstrap {
    override val capability = BootstrapCapability(
        available = false,
        label = "Bluetooth",
        reason = "Bluetooth bootstrap is not enabled in this build",
    )

    override fun publishOffer(offerJson: String, listener: BootstrapListener) {
        listener.onResult(
            Result.failure(UnsupportedOperationException(capability.reason)),
        )
    }

    /**
     * There is nothing to release, because no offer is ever published.
     */
    override fun stop() = Unit
}
