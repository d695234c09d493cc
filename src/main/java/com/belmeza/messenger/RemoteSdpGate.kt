package com.belmeza.messenger

import java.util.concurrent.atomic.AtomicReference

/**
 * Lets one remote session description through per call: a blank one, the same one again and any
 * later one (the session never renegotiates) are refused.
 */
internal class RemoteSdpGate {
    private val accepted = AtomicReference<String?>(null)

    /**
     * compareAndSet lets only the first non-blank caller through, even when two threads race.
     */
    fun accept(sdp: String): Boolean = sdp.isNotBlank() && accepted.compareAndSet(null, sdp)
}
