/*
 * Publishes a transfer offer and finds other peers' offers on the local network over DNS-SD
 * through NsdManager. An outgoing offer is encoded as URL-safe Base64 and split into numbered TXT
 * attributes. Each service found is resolved once per generation, and its site-local IPv4 host and
 * reassembled offer are checked before reaching the listener as a LanHistoryPeer. Discovery and
 * advertising each keep one current NsdManager listener, and identity checks drop callbacks from
 * replaced ones. Both share one multicast lock, which is released once neither is active, or on
 * close.
 */
package com.belmeza.messenger.history

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Base64
import java.io.Closeable
import java.net.Inet4Address
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONException
import org.json.JSONObject

class LanDiscovery(
    context: Context,
    private val listener: LanDiscoveryListener
) : Closeable {
    private val appContext = context.applicationContext
    private val manager = appContext.getSystemService(NsdManager::class.java)!!
    private val wifiManager = appContext.getSystemService(WifiManager::class.java)!!
    /**
     * Holds "generation:serviceName" keys for resolves in flight, so repeated onServiceFound calls
     * for one name start only one resolve. A key is removed on a resolve result, on loss, or by
     * stopDiscovery.
     */
    private val resolving = ConcurrentHashMap.newKeySet<String>()
    private var multicastLock: WifiManager.MulticastLock? = null
    /**
     * Volatile because NsdManager callbacks read these fields on other threads to tell whether
     * they still belong to the current session.
     */
    @Volatile private var discoveryListener: NsdManager.DiscoveryListener? = null
    @Volatile private var registrationListener: NsdManager.RegistrationListener? = null

    @Synchronized
    fun startDiscovery() {
        // Only one discovery session runs at a time; a repeated call does nothing.
        if (discoveryListener != null) return
        acquireMulticast()
        // Read once and attached to every event from this session, so the listener can drop
        // results from older sessions.
        val generation = listener.discoveryGeneration()
        val registeredListener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) = Unit
            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                // A stopped or replaced session no longer matches the field, so its late callbacks
                // are ignored.
                if (discoveryListener !== this) return
                if (serviceInfo.serviceType != SERVICE_TYPE) return
                if (resolving.add("$generation:${serviceInfo.serviceName}")) resolve(serviceInfo, this, generation)
            }
            override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                if (discoveryListener !== this) return
                resolving.remove("$generation:${serviceInfo.serviceName}")
                listener.onPeerLost(serviceInfo.serviceName, generation)
            }
            override fun onDiscoveryStopped(serviceType: String) = Unit
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                if (discoveryListener !== this) return
                listener.onDiscoveryError("LAN discovery could not start ($errorCode)", generation)
            }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                if (discoveryListener !== this) return
                listener.onDiscoveryError("LAN discovery could not stop cleanly ($errorCode)", generation)
            }
        }
        // Stored before discoverServices so callbacks that fire during the call pass the identity
        // check.
        discoveryListener = registeredListener
        @Suppress("DEPRECATION")
        try {
            manager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, registeredListener)
        } catch (_: SecurityException) {
            // Rolls the session back so a later startDiscovery can retry, and reports the failure
            // instead of throwing.
            discoveryListener = null
            releaseMulticast()
            listener.onDiscoveryError("Local network access is unavailable", generation)
        }
    }

    @Synchronized
    @Throws(JSONException::class)
    fun advertise(offerJson: String, port: Int) {
        // The 900-byte UTF-8 cap is checked again by joinOffer on the receiving side.
        require(port in 1..65535) { "invalid LAN transfer port" }
        require(offerJson.toByteArray(Charsets.UTF_8).size <= MAX_OFFER_BYTES) {
            "LAN transfer offer is too large"
        }
        // Withdraws any earlier registration so that only one offer is published.
        stopAdvertising()
        // Parsed before the lock is taken, so a malformed offer leaves no lock held.
        val sessionId = JSONObject(offerJson).getString("session_id")
        acquireMulticast()
        val serviceInfo = NsdServiceInfo().apply {
            // Uses the first 8 characters of session_id, or the whole id if it is shorter.
            serviceName = "NativeMessenger-${sessionId.take(8)}"
            serviceType = SERVICE_TYPE
            this.port = port
            // For example, a 900-byte offer becomes 1200 Base64 characters, stored as attributes
            // o0 to o6: six of 180 characters and one of 120.
            splitOffer(offerJson).forEachIndexed { index, part ->
                setAttribute("$OFFER_PREFIX$index", part)
            }
        }
        val generation = listener.discoveryGeneration()
        val registered = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(serviceInfo: NsdServiceInfo) = Unit
            override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                if (registrationListener !== this) return
                listener.onDiscoveryError("LAN offer could not be published ($errorCode)", generation)
            }
            override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) = Unit
            override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                if (registrationListener !== this) return
                listener.onDiscoveryError("LAN offer could not be withdrawn cleanly ($errorCode)", generation)
            }
        }
        // Stored before registerService for the same reason as in startDiscovery.
        registrationListener = registered
        try {
            manager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registered)
        } catch (_: SecurityException) {
            registrationListener = null
            // Keeps the lock if discovery still needs it.
            releaseMulticastIfIdle()
            listener.onDiscoveryError("Local network access is unavailable", generation)
        }
    }

    @Synchronized
    fun stopDiscovery() {
        // Clearing the field first makes later callbacks from the stopped session fail their
        // identity checks.
        val registered = discoveryListener ?: return
        discoveryListener = null
        // Errors from stopping are ignored; the session is treated as ended anyway.
        runCatching { manager.stopServiceDiscovery(registered) }
        resolving.clear()
        releaseMulticastIfIdle()
    }

    @Synchronized
    fun stopAdvertising() {
        val registered = registrationListener ?: return
        registrationListener = null
        runCatching { manager.unregisterService(registered) }
        releaseMulticastIfIdle()
    }

    override fun close() {
        stopDiscovery()
        stopAdvertising()
        // Releases the lock even if either stop call returned early.
        releaseMulticast()
    }

    /**
     * Results are discarded if discovery was stopped or restarted since this resolve began.
     */
    private fun resolve(
        serviceInfo: NsdServiceInfo,
        discoveryOwner: NsdManager.DiscoveryListener,
        generation: Long
    ) {
        manager.resolveService(
            serviceInfo,
            object : NsdManager.ResolveListener {
                override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                    if (discoveryListener !== discoveryOwner) return
                    // Removing the key lets a later onServiceFound for the same name try again.
                    resolving.remove("$generation:${serviceInfo.serviceName}")
                }
                override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                    if (discoveryListener !== discoveryOwner) return
                    resolving.remove("$generation:${serviceInfo.serviceName}")
                    @Suppress("DEPRECATION")
                    val host = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        serviceInfo.hostAddresses
                            .filterIsInstance<Inet4Address>()
                            .firstOrNull { it.isSiteLocalAddress }
                            ?.hostAddress
                    } else {
                        serviceInfo.host
                            ?.takeIf { it is Inet4Address && it.isSiteLocalAddress }
                            ?.hostAddress
                    }
                    val offerJson = joinOffer(serviceInfo.attributes)
                    // A peer with no usable address, an out-of-range port or an invalid offer is
                    // dropped without any report.
                    if (host.isNullOrBlank() || serviceInfo.port !in 1..65535 || offerJson == null) return
                    listener.onPeerFound(
                        LanHistoryPeer(
                            serviceName = serviceInfo.serviceName,
                            host = host,
                            port = serviceInfo.port,
                            offerJson = offerJson
                        ),
                        generation
                    )
                }
            }
        )
    }

    private fun acquireMulticast() {
        // A lock already held is reused, and with reference counting off one release frees it
        // however often it was acquired.
        if (multicastLock?.isHeld == true) return
        multicastLock = wifiManager.createMulticastLock(LOCK_TAG).apply {
            setReferenceCounted(false)
            acquire()
        }
    }

    private fun releaseMulticastIfIdle() {
        if (discoveryListener == null && registrationListener == null) releaseMulticast()
    }

    private fun releaseMulticast() {
        val lock = multicastLock
        multicastLock = null
        runCatching {
            if (lock?.isHeld == true) lock.release()
        }
    }

    private fun splitOffer(offer: String): List<String> {
        val bytes = offer.toByteArray(Charsets.UTF_8)
        val encoded = Base64.encodeToString(
            bytes,
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        )
        // Base64 output is ASCII, so 180 characters are also 180 bytes per attribute.
        return encoded.chunked(OFFER_ATTRIBUTE_BYTES)
    }

    private fun joinOffer(attributes: Map<String, ByteArray>): String? {
        // Keys that are not "o" followed by an integer are skipped; "o3" gives index 3 and "ox" is
        // dropped.
        val rawChunks = attributes.mapNotNull { (key, value) ->
            if (!key.startsWith(OFFER_PREFIX)) return@mapNotNull null
            val index = key.removePrefix(OFFER_PREFIX).toIntOrNull() ?: return@mapNotNull null
            index to value
        }.sortedBy { it.first }
        // Chunks must be numbered contiguously from zero.
        if (rawChunks.isEmpty() || rawChunks.indices.any { rawChunks[it].first != it }) return null
        val encoded = rawChunks.joinToString("") { String(it.second, Charsets.UTF_8) }
        val decoded = runCatching {
            Base64.decode(encoded, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        }.getOrNull() ?: return null
        // The decoded size is checked again because the number of attributes is not limited.
        if (decoded.size > MAX_OFFER_BYTES) return null
        val offerJson = String(decoded, Charsets.UTF_8)
        // The text must parse as a JSON object; the received string is returned unchanged, not
        // re-serialized.
        runCatching { JSONObject(offerJson) }.getOrNull() ?: return null
        return offerJson
    }

    companion object {
        /**
         * onServiceFound compares against this exact string, trailing dot included.
         */
        const val SERVICE_TYPE = "_nm-history._tcp."
        private const val LOCK_TAG = "native-messenger-history"
        private const val MAX_OFFER_BYTES = 900
        private const val OFFER_ATTRIBUTE_BYTES = 180
        private const val OFFER_PREFIX = "o"
    }
}
