package com.belmeza.messenger

import org.json.JSONObject
import org.webrtc.IceCandidate

/** A remote "ice_candidate" signal read into an [IceCandidate]. */
internal object RemoteIceCandidate {
    /** Null when the candidate is blank or missing, or sdp_mline_index is not a non-negative integer; sdp_mid may be absent. */
    fun parse(signal: JSONObject): IceCandidate? {
        val candidate = signal.optString("candidate").takeIf(String::isNotBlank) ?: return null
        // The safe cast refuses a number sent as a string or a fraction, e.g. "0" or 0.5.
        val index = signal.opt("sdp_mline_index") as? Int ?: return null
        if (index < 0) return null
        // isNull is true for both a missing key and JSON null.
        val mid = if (signal.isNull("sdp_mid")) null else signal.optString("sdp_mid")
        return IceCandidate(mid, index, candidate)
    }
}
