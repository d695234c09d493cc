package com.belmeza.messenger

import org.webrtc.SessionDescription

// Answers an accepted offer by installing and sending the created local description.
internal fun CallSession.acceptOfferSdpObserver(): CallSession.SdpAdapter = object : CallSession.SdpAdapter() {
    // Only creation success is handled here; the created answer is installed locally and then sent
    // to the peer.
    override fun onCreateSuccess(desc: SessionDescription) {
        setLocalAndSend(desc, "answer")
    }
}
