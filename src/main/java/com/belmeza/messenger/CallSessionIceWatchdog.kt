package com.belmeza.messenger

import kotlinx.coroutines.delay
import org.webrtc.PeerConnection

// Ends the call if the ICE connection is still disconnected after a grace period.
internal suspend fun CallSession.checkIceAfterDelay() {
    // A 15-second grace period lets ICE recover from a transient disconnect; a state of FAILED or
    // CLOSED does not end the call here.
    delay(15_000)
    // A call stopped during the wait must not be stopped again.
    if (!active.get()) return
    val state = peerConnection?.iceConnectionState()
    if (state == PeerConnection.IceConnectionState.DISCONNECTED) {
        stopInternal("Соединение потеряно. Позвоните ещё раз")
    }
}
