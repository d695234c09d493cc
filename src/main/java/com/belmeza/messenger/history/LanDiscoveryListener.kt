/*
 * LanDiscovery reads discoveryGeneration when a session starts and tags each found, lost and error
 * event with that value.
 */
package com.belmeza.messenger.history

interface LanDiscoveryListener {
    fun discoveryGeneration(): Long
    fun onPeerFound(peer: LanHistoryPeer, generation: Long)
    fun onPeerLost(serviceName: String, generation: Long)
    fun onDiscoveryError(message: String, generation: Long)
}
