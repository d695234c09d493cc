/*
 * Carries a resolved peer's service name, site-local IPv4 host, port and checked offer JSON.
 */
package com.belmeza.messenger.history

data class LanHistoryPeer(
    val serviceName: String,
    val host: String,
    val port: Int,
    val offerJson: String
)
