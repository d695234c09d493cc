/*
 * Chooses the device for an incoming offer: the trimmed sender ID first, then the trimmed
 * conversation peer ID, else an empty string.
 */
package com.belmeza.messenger

object CallPeerRouting {
    fun incomingOfferDevice(senderDeviceId: String?, conversationPeerDeviceId: String?): String {
        val sender = senderDeviceId?.trim()?.takeIf { it.isNotEmpty() }
        if (sender != null) return sender
        return conversationPeerDeviceId?.trim()?.takeIf { it.isNotEmpty() }.orEmpty()
    }
}
