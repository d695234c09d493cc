/*
 * Runs a history transfer between linked devices over the local network. It asks a native bridge
 * which devices can receive an export. It then either starts an export server and advertises it
 * through LanDiscovery, or imports from a peer that discovery found. All progress is published as
 * one StateFlow value, which every step replaces with copy(). Native calls and status polls run on
 * one scheduled worker thread, so they run one at a time in submission order. Discovery callbacks
 * carry a generation number and are dropped once reset or close has moved it on. A session begins
 * with startExport or startImport, and confirm and cancel act on its id. Polling maps the native
 * phase until a terminal one, and reset returns everything to IDLE and checks capability again.
 */
package com.belmeza.messenger.history

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.belmeza.messenger.NativeBridge
import java.io.Closeable
import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * databasePath, pickleKeyHex and deviceId go unchanged to the capability, export and import native
 * calls; confirm, cancel and status calls take only the session id.
 */
class HistoryTransferCoordinator(
    context: Context,
    private val databasePath: String,
    private val pickleKeyHex: String,
    private val deviceId: String,
) : LanDiscoveryListener, Closeable {
    private val appContext = context.applicationContext
    /**
     * One thread means a capability check, a session start, confirm, cancel and each status poll
     * never run at the same time; close() shuts it down with shutdownNow, which drops queued
     * tasks.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor()
    private val mutableState = MutableStateFlow(HistoryTransferEngineState())
    val state: StateFlow<HistoryTransferEngineState> = mutableState.asStateFlow()

    /**
     * Keyed by service name so a repeat announcement replaces the entry in place; read and written
     * only while holding this object's lock.
     */
    private val peers = linkedMapOf<String, LanHistoryPeer>()
    private val sessions = HistoryTransferSessionOwner()
    private val discovery = LanDiscovery(appContext, this)
    /**
     * Handle to the repeating status poll. A new session start replaces it, and a terminal phase,
     * reset and close cancel it.
     */
    private var statusPolling: ScheduledFuture<*>? = null

    init {
        refreshCapability()
    }

    fun refreshCapability() {
        // Skipped while a session id is set, so a session in progress keeps its available, reason
        // and target fields.
        if (mutableState.value.sessionId != null) return
        worker.execute {
            runCatching {
                // Called only for its failure: with no usable LAN the message "Connect both
                // devices to the same Wi-Fi or Ethernet network" contains "network", so
                // sanitizeError turns the reason into "Could not connect over the local network".
                findLanBindAddress()
                requireOk(JSONObject(NativeBridge.historyTransferCapability(
                    databasePath,
                    pickleKeyHex,
                    deviceId,
                )))
            }.onSuccess { response ->
                val targets = response.optJSONArray("targets")
                    ?.let { array ->
                        buildList {
                            // Entries that are not objects, or whose device_id is missing or
                            // blank, are skipped; a missing name becomes "Device" and a missing
                            // platform "unknown".
                            for (index in 0 until array.length()) {
                                val item = array.optJSONObject(index) ?: continue
                                val id = item.optString("device_id")
                                if (id.isBlank()) continue
                                add(HistoryTransferTarget(
                                    deviceId = id,
                                    name = item.optString("name", "Device"),
                                    platform = item.optString("platform", "unknown"),
                                ))
                            }
                        }
                    }.orEmpty()

                // Export needs both the native "available" flag and at least one target. The
                // reason text is set only when the target list is empty. Phase and error are left
                // alone: discovery may have started, or an error been published, meanwhile.
                synchronized(this) { mutableState.value = mutableState.value.copy(
                    available = response.optBoolean("available") && targets.isNotEmpty(),
                    unavailableReason = if (targets.isEmpty()) {
                        "No active linked device is available"
                    } else {
                        null
                    },
                    targets = targets,
                ) }
            }.onFailure { throwable ->
                mutableState.value = mutableState.value.copy(
                    available = false,
                    unavailableReason = sanitizeError(throwable.message),
                )
            }
        }
    }

    /**
     * Runs under the same lock as the peer callbacks, so clearing the map and the published list
     * cannot interleave with a peer being added. Starting discovery also clears any earlier error
     * and marks this device as not the source.
     */
    @Synchronized
    fun startDiscovery() {
        // Ignored during a session, so discovery cannot reset the peer list under an active
        // transfer.
        if (mutableState.value.sessionId != null) return
        peers.clear()
        mutableState.value = mutableState.value.copy(
            phase = HistoryTransferEnginePhase.DISCOVERING,
            peers = emptyList(),
            isSource = false,
            error = null,
        )
        discovery.startDiscovery()
    }

    @Synchronized
    fun stopDiscovery() {
        discovery.stopDiscovery()
        // Only the DISCOVERING phase falls back to IDLE; ADVERTISING, ERROR and the other phases
        // are kept.
        if (mutableState.value.phase == HistoryTransferEnginePhase.DISCOVERING) {
            mutableState.value = mutableState.value.copy(
                phase = HistoryTransferEnginePhase.IDLE,
            )
        }
    }

    fun startExport(targetDeviceId: String) {
        // A blank target or an active session makes this a no-op. Two quick calls can both pass
        // this check on the caller thread, so the worker checks again: the first call's task has
        // set sessionId by the time the second one runs.
        if (targetDeviceId.isBlank() || mutableState.value.sessionId != null) return
        worker.execute {
            if (mutableState.value.sessionId != null) return@execute
            runCatching {
                // The private IPv4 address chosen by findLanBindAddress is passed to the native
                // export server together with the receiving device's id.
                val bindAddress = findLanBindAddress()
                requireOk(JSONObject(NativeBridge.startHistoryExportServer(
                    databasePath,
                    pickleKeyHex,
                    deviceId,
                    targetDeviceId,
                    bindAddress,
                )))
            }.onSuccess { response ->
                val sessionId = response.getString("session_id")
                // The offer JSON and port from the native reply are handed to discovery for
                // advertising; an importing device passes a peer's host, port and offerJson to
                // startHistoryImport.
                discovery.advertise(
                    offerJson = response.getString("offer_json"),
                    port = response.getInt("port"),
                )
                // The state changes only after the native server has started and advertising has
                // been requested, so a failure on either path leaves sessionId null and a retry
                // possible.
                mutableState.value = mutableState.value.copy(
                    sessionId = sessionId,
                    isSource = true,
                    phase = HistoryTransferEnginePhase.ADVERTISING,
                    peerDeviceId = targetDeviceId,
                    error = null,
                )
                // The first poll runs at once (initial delay 0), so the native phase replaces
                // ADVERTISING quickly.
                startStatusPolling(sessionId)
            }.onFailure(::publishError)
        }
    }

    fun startImport(serviceName: String) {
        // The lookup is made under the lock; an unknown service name makes the call a no-op.
        val peer = synchronized(this) { peers[serviceName] } ?: return
        startImport(peer)
    }

    fun startImport(peer: LanHistoryPeer) {
        if (mutableState.value.sessionId != null) return

        // Discovery stops before connecting, which leaves DISCOVERING for IDLE until the session
        // state is set. As in startExport, a second quick call finds the first one's session.
        stopDiscovery()
        worker.execute {
            if (mutableState.value.sessionId != null) return@execute
            runCatching {
                findLanBindAddress()
                // getByName may need a name lookup when peer.host is not a literal address; this
                // runs on the worker, not the caller thread.
                val address = InetAddress.getByName(peer.host)
                // Only private IPv4 peers are accepted.
                require(!address.isAnyLocalAddress && !address.isLoopbackAddress && !address.isMulticastAddress &&
                    ((address as? Inet4Address)?.isSiteLocalAddress == true)) {
                    "Peer is not on a local network"
                }
                requireOk(JSONObject(NativeBridge.startHistoryImport(
                    databasePath,
                    pickleKeyHex,
                    deviceId,
                    peer.host,
                    peer.port,
                    peer.offerJson,
                )))
            }.onSuccess { response ->
                val sessionId = response.getString("session_id")
                // Import starts in CONNECTING; from there the polled native phase drives the
                // state.
                mutableState.value = mutableState.value.copy(
                    sessionId = sessionId,
                    isSource = false,
                    phase = HistoryTransferEnginePhase.CONNECTING,
                    error = null,
                )
                startStatusPolling(sessionId)
            }.onFailure(::publishError)
        }
    }

    fun confirm(approved: Boolean) {
        // The session id is read on the caller thread; with no session the call does nothing. A
        // native rejection publishes ERROR.
        val sessionId = mutableState.value.sessionId ?: return
        worker.execute {
            runCatching {
                requireOk(JSONObject(NativeBridge.confirmHistoryTransfer(sessionId, approved)))
            }.onFailure(::publishError)
        }
    }

    fun cancel() {
        val sessionId = mutableState.value.sessionId
        // Advertising and discovery stop at once on the caller thread, before any queued worker
        // task runs.
        discovery.stopAdvertising()
        discovery.stopDiscovery()
        // With no session only the local phase changes, because there is nothing native to cancel.
        if (sessionId == null) {
            mutableState.value = mutableState.value.copy(phase = HistoryTransferEnginePhase.CANCELLED)
            return
        }
        worker.execute {
            // A failed native cancel is ignored, and CANCELLED is set whatever the outcome. The
            // task waits behind any pending worker tasks.
            runCatching {
                requireOk(JSONObject(NativeBridge.cancelHistoryTransfer(sessionId)))
            }
            mutableState.value = mutableState.value.copy(phase = HistoryTransferEnginePhase.CANCELLED)
        }
    }

    /**
     * The peers map and the published list change under the same lock, so peers always
     * mirrors the map in insertion order.
     */
    override fun onPeerFound(peer: LanHistoryPeer, generation: Long) {
        synchronized(this) {
            // A result from an older generation is dropped, so peers from before reset or close do
            // not come back.
            if (!sessions.current(generation)) return
            peers[peer.serviceName] = peer
            mutableState.value = mutableState.value.copy(
                peers = peers.values.toList(),
            )
        }
    }

    override fun onPeerLost(serviceName: String, generation: Long) {
        synchronized(this) {
            if (!sessions.current(generation)) return
            peers.remove(serviceName)
            mutableState.value = mutableState.value.copy(peers = peers.values.toList())
        }
    }

    override fun onDiscoveryError(message: String, generation: Long) {
        // The generation is checked under the lock, but publishError runs outside it.
        if (synchronized(this) { sessions.current(generation) }) publishError(IllegalStateException(message))
    }

    /** Discovery results carry this; reset() and close() move it on, so older ones are dropped. */
    @Synchronized
    override fun discoveryGeneration(): Long = sessions.generation

    override fun close() {
        // Moving the generation on first makes discovery callbacks that arrive during teardown
        // no-ops.
        synchronized(this) { sessions.invalidate(close = true) }
        // cancel(true) may interrupt a poll that is running.
        statusPolling?.cancel(true)
        mutableState.value.sessionId?.let { sessionId ->
            runCatching { NativeBridge.cancelHistoryTransfer(sessionId) }
        }
        discovery.close()
        worker.shutdownNow()
    }

    fun reset() {
        // Moving the generation on and clearing the peers under one lock means no stale callback
        // can add a peer back between the two steps.
        synchronized(this) {
            sessions.invalidate()
            peers.clear()
        }
        statusPolling?.cancel(true)
        statusPolling = null
        discovery.stopAdvertising()
        discovery.stopDiscovery()
        // Every session field and counter goes back to its starting value. The three result counts
        // go to null rather than 0, matching how applyNativeStatus reports counts it has not yet
        // received.
        mutableState.value = mutableState.value.copy(
            phase = HistoryTransferEnginePhase.IDLE,
            sessionId = null,
            isSource = null,
            peerDeviceId = null,
            peers = emptyList(),
            recordsDone = 0,
            recordsTotal = 0,
            conversationsDone = 0,
            conversationsTotal = 0,
            bytesDone = 0,
            bytesTotal = 0,
            importedRecords = null,
            alreadyPresentRecords = null,
            skippedRecords = null,
            error = null,
        )
        // Runs only after sessionId is null, because refreshCapability returns early while a
        // session exists.
        refreshCapability()
    }

    private fun startStatusPolling(sessionId: String) {
        // Any earlier poll is cancelled, so one session is polled at a time.
        statusPolling?.cancel(true)
        // Fixed delay means 300 ms pass after each poll finishes before the next starts.
        // runCatching catches failures, so a failed poll publishes ERROR while the schedule keeps
        // running.
        statusPolling = worker.scheduleWithFixedDelay({
            runCatching {
                requireOk(JSONObject(NativeBridge.historyTransferStatus(sessionId)))
            }.onSuccess(::applyNativeStatus).onFailure(::publishError)
        }, 0, STATUS_INTERVAL_MS, TimeUnit.MILLISECONDS)
    }

    private fun applyNativeStatus(status: JSONObject) {
        // A status for another session is ignored, for example a poll that was queued before a
        // reset.
        if (status.optString("session_id") != mutableState.value.sessionId) return
        // An unrecognised phase string keeps the current phase, while the counters below still
        // update.
        val phase = when (status.optString("phase")) {
            "advertising" -> HistoryTransferEnginePhase.ADVERTISING
            "connecting" -> HistoryTransferEnginePhase.CONNECTING
            "authenticating" -> HistoryTransferEnginePhase.AUTHENTICATING
            "awaiting_confirmation" -> HistoryTransferEnginePhase.AWAITING_CONFIRMATION
            "transferring" -> HistoryTransferEnginePhase.TRANSFERRING
            "finalizing" -> HistoryTransferEnginePhase.FINALIZING
            "complete" -> HistoryTransferEnginePhase.COMPLETED
            "cancelled" -> HistoryTransferEnginePhase.CANCELLED
            "failed" -> HistoryTransferEnginePhase.ERROR
            else -> mutableState.value.phase
        }
        // Each poll replaces every progress counter and the error. A missing count reads as 0,
        // while the three result counts stay null until the native side reports them. The copy is
        // made under the lock that peer callbacks write the state under.
        synchronized(this) { mutableState.value = mutableState.value.copy(
            phase = phase,
            peerDeviceId = status.nonNullString("peer_device_id")?.takeIf { it != NIL_UUID },
            recordsDone = status.optInt("records_done"),
            recordsTotal = status.optInt("records_total"),
            conversationsDone = status.optInt("conversations_done"),
            conversationsTotal = status.optInt("conversations_total"),
            bytesDone = status.optLong("bytes_done"),
            bytesTotal = status.optLong("bytes_total"),
            importedRecords = status.optionalInt("imported_records"),
            alreadyPresentRecords = status.optionalInt("already_present_records"),
            skippedRecords = status.optionalInt("skipped_records"),
            error = status.nonNullString("error"),
        ) }
        // Terminal phases end polling. cancel(false) is used because this code runs inside the
        // polled task itself, so interrupting would interrupt the current thread.
        if (phase == HistoryTransferEnginePhase.COMPLETED ||
            phase == HistoryTransferEnginePhase.CANCELLED ||
            phase == HistoryTransferEnginePhase.ERROR
        ) {
            statusPolling?.cancel(false)
            statusPolling = null
            discovery.stopAdvertising()
            discovery.stopDiscovery()
        }
    }

    // Picks a private IPv4 address of a non-VPN Wi-Fi or Ethernet network.
    private fun findLanBindAddress(): String {
        // A missing service throws here, and the caller's runCatching turns that into an error
        // state.
        val connectivity = appContext.getSystemService(ConnectivityManager::class.java)!!
        // The first matching network in allNetworks order is used. A VPN with Wi-Fi transport is
        // still rejected because the VPN check comes first.
        val lanNetwork = connectivity.allNetworks.firstOrNull { network ->
            val capabilities = connectivity.getNetworkCapabilities(network)
            capabilities != null &&
                !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                (
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    )
        } ?: error("Connect both devices to the same Wi-Fi or Ethernet network")

        val properties = connectivity.getLinkProperties(lanNetwork)
        return properties?.linkAddresses
            ?.map { it.address }
            .orEmpty()
            .filterNot { it.isAnyLocalAddress || it.isLoopbackAddress || it.isMulticastAddress }
            .filterIsInstance<Inet4Address>()
            .firstOrNull { it.isSiteLocalAddress }
            ?.hostAddress
            ?: error("No usable local network address")
    }

    private fun requireOk(response: JSONObject): JSONObject {
        // A missing or false "ok" throws IllegalStateException with the native "error" text, or
        // the default text when none is given.
        if (!response.optBoolean("ok")) {
            error(response.optString("error", "History transfer failed"))
        }
        return response
    }

    /**
     * The session id is kept, so startExport, startImport and refreshCapability stay no-ops until
     * reset clears it.
     */
    private fun publishError(throwable: Throwable) {
        mutableState.value = mutableState.value.copy(
            phase = HistoryTransferEnginePhase.ERROR,
            error = sanitizeError(throwable.message),
        )
        discovery.stopAdvertising()
        discovery.stopDiscovery()
    }

    /**
     * Turns any raw message into one of five fixed texts, and a null message gives the default.
     * Order matters: "connection cancelled" matches "connect" before "cancel", so it reads "Could
     * not connect over the local network".
     */
    private fun sanitizeError(message: String?): String {
        val normalized = message.orEmpty().lowercase()
        return when {
            normalized.contains("security") ||
                normalized.contains("signature") ||
                normalized.contains("checkpoint") ->
                "History transfer security verification failed"
            normalized.contains("network") ||
                normalized.contains("connect") ||
                normalized.contains("address") ->
                "Could not connect over the local network"
            normalized.contains("expired") -> "History transfer session expired"
            normalized.contains("cancel") -> "History transfer cancelled"
            else -> "History transfer failed"
        }
    }

    /**
     * A missing key, a JSON null or a blank string all give null.
     */
    private fun JSONObject.nonNullString(name: String) =
        if (isNull(name)) null else optString(name).takeIf { it.isNotBlank() }

    /**
     * A missing key or JSON null gives null; otherwise optInt is used, which gives 0 for a value
     * that cannot be read as a number.
     */
    private fun JSONObject.optionalInt(name: String) =
        if (isNull(name) || !has(name)) null else optInt(name)

    companion object {
        private const val STATUS_INTERVAL_MS = 300L
        private const val NIL_UUID = "00000000-0000-0000-0000-000000000000"
    }
}
