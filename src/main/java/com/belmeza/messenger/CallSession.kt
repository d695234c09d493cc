/*
 * Runs one encrypted one-to-one WebRTC audio call between this device and a single peer device.
 * start sets up audio mode, focus and routing, fetches STUN/TURN servers over HTTP with retries,
 * builds the peer connection and local microphone track, then opens a signaling WebSocket. Offers,
 * answers, ICE candidates, mute state and hangups travel over that socket as length-prefixed JSON,
 * encrypted by NativeBridge and wrapped in a plain JSON envelope. The initiator sends its offer
 * once the peer reports ready, and the other side answers; candidates that arrive early wait until
 * a remote description is set. Stopping goes through stopInternal, which atomic flags let run
 * once: it sends a hangup when a socket exists, then tears resources down on a dedicated thread
 * before calling onStopped.
 */
package com.belmeza.messenger

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.util.Base64
import com.belmeza.messenger.diagnostics.AppLog
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import io.sentry.Breadcrumb
import io.sentry.Sentry
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.CandidatePairChangeEvent
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.IceCandidateErrorEvent
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.audio.AudioDeviceModule
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * offerJson is parsed here for the call and conversation ids and is also passed whole to
 * NativeBridge for every frame encrypted or decrypted. initiator picks the role: only the
 * initiator reacts to "ready" and "answer" signals, and only the other side reacts to "offer".
 */
internal class CallSession(
    context: Context,
    private val accessToken: String,
    private val deviceId: String,
    private val peerDeviceId: String,
    private val offerJson: String,
    internal val initiator: Boolean,
    internal val listener: Listener
) {
    /**
     * Callbacks arrive on coroutine IO threads, WebRTC observer threads and the cleanup thread, so
     * implementations cannot assume they run on the main thread.
     */
    interface Listener {
        fun onState(state: String)
        fun onConnected()
        fun onAudioState(speaking: Boolean, muted: Boolean)
        /**
         * Receives the reason passed to the first stopInternal call, exactly once per session,
         * from the cleanup thread, even if resource teardown threw.
         */
        fun onStopped(reason: String)
    }

    /**
     * Only the application context is kept, so a session does not hold on to the shorter-lived
     * context passed in.
     */
    private val context = context.applicationContext
    /**
     * The offer is parsed eagerly, so missing "call_id" or "conversation_id" keys, or values that
     * are not UUIDs, throw from the constructor before start can be called.
     */
    private val offer = JSONObject(offerJson)
    private val callId = UUID.fromString(offer.getString("call_id"))
    private val conversationId = UUID.fromString(offer.getString("conversation_id"))
    /**
     * SupervisorJob keeps one failing child, such as a send or a timer, from cancelling its
     * siblings. The whole scope is cancelled only during cleanup.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * One client serves both the ICE configuration request and the signaling WebSocket. The
     * 15-second ping keeps the socket alive through idle periods, and cleanup closes the client.
     */
    private val http = HttpClient(OkHttp) {
        engine {
            config {
                pingInterval(15, TimeUnit.SECONDS)
            }
        }
        install(HttpTimeout) {
            connectTimeoutMillis = 10_000
        }
        install(WebSockets)
    }
    /**
     * True until the first stopInternal call. Sends, handlers, timers and recovery all check it,
     * so nothing new starts once the call is ending.
     */
    internal val active = AtomicBoolean(true)
    private val cleanupStarted = AtomicBoolean(false)
    /**
     * Teardown runs on this thread rather than on whichever thread called stopInternal, which may
     * be a WebRTC observer callback or a coroutine of the scope that cleanup cancels.
     */
    private val cleanupExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "messenger-webrtc-cleanup")
    }
    /**
     * Read when the local track is created, so a mute set before the peer connection exists still
     * takes effect.
     */
    internal val muted = AtomicBoolean(false)
    private var connectedByControl = false
    /**
     * Peer speaking and mute flags are updated only from "media_state" signals. A peer that
     * reports muted is also marked as not speaking.
     */
    private val peerSpeaking = AtomicBoolean(false)
    private val peerMuted = AtomicBoolean(false)
    /**
     * Incremented before each outgoing frame is encrypted, so the first frame carries 1. Both
     * sendEncryptedSignal and the hangup in stopInternal draw from this counter, so no number
     * repeats within a session.
     */
    private val signalSequence = AtomicLong(0)
    /**
     * Holds remote candidates until a remote description exists. It is guarded by synchronizing on
     * itself in both addRemoteCandidate and flushPendingCandidates.
     */
    private val pendingCandidates = CopyOnWriteArrayList<IceCandidate>()
    /**
     * Set only after setRemoteDescription succeeds for an offer or an answer, and never cleared
     * afterwards.
     */
    internal val remoteDescriptionSet = AtomicBoolean(false)
    /**
     * Ensures a single local offer even if "ready" arrives more than once. It is never reset.
     */
    private val offerStarted = AtomicBoolean(false)
    /**
     * Set when the peer connection reaches CONNECTED. The 60-second watchdog and setConnected read
     * it to decide whether the call is still being set up.
     */
    private val mediaConnected = AtomicBoolean(false)
    /**
     * Every remote offer or answer must pass accept before it is applied; when accept returns
     * false, the SDP is ignored.
     */
    private val remoteSdpGate = RemoteSdpGate()
    /**
     * Lets only one ICE restart and its 8-second check run at a time.
     */
    private val iceRecoveryStarted = AtomicBoolean(false)

    /**
     * These handles start null and are filled by start and createPeerConnection. Cleanup disposes
     * and clears them.
     */
    private var audioManager: AudioManager? = null
    private var audioFocusRequest: AudioFocusRequest? = null
    private var factory: PeerConnectionFactory? = null
    private var audioDeviceModule: AudioDeviceModule? = null
    internal var peerConnection: PeerConnection? = null
    private var audioSource: AudioSource? = null
    private var localAudioTrack: AudioTrack? = null
    private var remoteAudioTrack: AudioTrack? = null
    /**
     * Volatile because it is read from WebRTC callbacks and coroutines, and cleared both by the
     * socket coroutine's finally block and by cleanup.
     */
    @Volatile internal var socket: DefaultClientWebSocketSession? = null

    /**
     * audioManager must be set before prepareAudio, which returns early when it is null. Two
     * coroutines follow. The first is a watchdog that ends the call if media is still not
     * connected after 60 seconds. The second is the setup chain. For example, if all three ICE
     * requests fail, the last error is reported to Sentry and the call stops with "WebRTC: " plus
     * safeMessage.
     */
    fun start() {
        addCallBreadcrumb("call_session_start")
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        prepareAudio()
        scope.launch {
            delay(60_000)
            if (active.get() && !mediaConnected.get()) {
                stopInternal("Не удалось установить звонок за 60 секунд. Позвоните ещё раз")
            }
        }
        scope.launch {
            runCatching {
                val iceServers = fetchIceServers()
                // If the call was stopped while the ICE request was in flight, no peer connection
                // is built, so nothing is created after cleanup has run.
                if (!active.get()) return@launch
                createPeerConnection(iceServers)
                openSignalingSocket()
            }.onFailure { error ->
                Sentry.captureException(error)
                stopInternal("WebRTC: ${safeMessage(error)}")
            }
        }
    }

    /**
     * Muting acts on three layers: the local track, the audio module's microphone, and a
     * "media_state" signal to the peer. The signal is sent only while the call is active and a
     * socket is open.
     */
    fun setMuted(value: Boolean) {
        muted.set(value)
        localAudioTrack?.setEnabled(!value)
        audioDeviceModule?.setMicrophoneMute(value)
        if (active.get() && socket != null) {
            sendEncryptedSignal(JSONObject().put("kind", "media_state").put("muted", value))
        }
    }
    fun isMuted() = muted.get()
    fun setSpeakerEnabled(value: Boolean) = routeAudio(value)
    /**
     * Only the initiator shows the "answered, waiting for WebRTC" state, and only while media is
     * not yet connected.
     */
    fun setConnected(value: Boolean) {
        connectedByControl = value
        if (value && initiator && !mediaConnected.get()) {
            listener.onState("Собеседник ответил · ожидаем WebRTC")
        }
    }
    fun stop() {
        stopInternal("Звонок завершён")
    }

    fun stop(reason: String) {
        stopInternal(reason)
    }

    /**
     * Makes up to three attempts, each limited to 10 seconds. A non-success status is retried only
     * if isRetryableHttpStatus accepts it; for example, 403 fails at once, while 503 is retried.
     * Other thrown errors are logged and retried. The result comes from parseIceServers, and the
     * last error is thrown after the final attempt.
     */
    private suspend fun fetchIceServers(): List<PeerConnection.IceServer> {
        AppLog.info("call.ice", "Requesting ICE configuration")
        var lastError: Throwable? = null
        repeat(ICE_CONFIG_ATTEMPTS) { attempt ->
            try {
                val response = withTimeout(10_000) {
                    http.prepareGet(ICE_CONFIG_URL) {
                        bearerAuth(accessToken)
                    }.execute()
                }
                if (!response.status.isSuccess()) {
                    val status = response.status.value
                    AppLog.warn(
                        "call.ice",
                        "ICE configuration HTTP $status; attempt ${attempt + 1}"
                    )
                    val error = IllegalStateException("ICE config HTTP $status")
                    lastError = error
                    if (!isRetryableHttpStatus(status) || attempt == ICE_CONFIG_ATTEMPTS - 1) throw error
                } else {
                    val parsed = parseIceServers(response.bodyAsText())
                    AppLog.info("call.ice", "ICE configuration received; servers=${parsed.size}")
                    return parsed
                }
            } catch (error: Throwable) {
                // Cancellation is rethrown so that stopping the session is not mistaken for a
                // failed attempt and retried; so is a status that fails at once.
                if (error is kotlinx.coroutines.CancellationException || error === lastError) throw error
                lastError = error
                AppLog.warn("call.ice", "ICE configuration attempt ${attempt + 1} failed", error)
                if (attempt == ICE_CONFIG_ATTEMPTS - 1) throw error
            }
            // The back-off grows linearly: 500 ms after the first attempt and 1000 ms after the
            // second. No wait follows the third attempt, because that attempt either returns or
            // throws.
            delay(ICE_CONFIG_RETRY_BASE_MS * (attempt + 1))
        }
        throw lastError ?: IllegalStateException("ICE config is unavailable")
    }

    /**
     * Expects {"ice_servers":[{"urls":[...],"username":...,"credential":...}]}. A missing or blank
     * username or credential is simply left unset, while a missing "ice_servers" or "urls" throws
     * a JSONException. An empty server list fails the check, and start ends the call with that
     * message.
     */
    private fun parseIceServers(body: String): List<PeerConnection.IceServer> {
        val json = JSONObject(body)
        val result = mutableListOf<PeerConnection.IceServer>()
        val servers = json.getJSONArray("ice_servers")
        for (index in 0 until servers.length()) {
            val source = servers.getJSONObject(index)
            val urlsSource = source.getJSONArray("urls")
            val urls = ArrayList<String>(urlsSource.length())
            for (urlIndex in 0 until urlsSource.length()) {
                urls.add(urlsSource.getString(urlIndex))
            }
            val builder = PeerConnection.IceServer.builder(urls)
            source.optString("username").takeIf(String::isNotBlank)?.let(builder::setUsername)
            source.optString("credential").takeIf(String::isNotBlank)?.let(builder::setPassword)
            result.add(builder.createIceServer())
        }
        check(result.isNotEmpty()) { "сервер не вернул STUN/TURN" }
        return result
    }

    /**
     * WebRTC is initialized once per process, and then each session gets its own audio device
     * module and factory. The hardware echo canceller and noise suppressor are turned off, which
     * leaves that processing to WebRTC's own audio pipeline. Cleanup disposes the factory before
     * releasing the module.
     */
    private fun createPeerConnection(iceServers: List<PeerConnection.IceServer>) {
        addCallBreadcrumb("webrtc_factory_initialize")
        initializeWebRtc(context)
        val localAudioDeviceModule = JavaAudioDeviceModule.builder(context)
            .setUseHardwareAcousticEchoCanceler(false)
            .setUseHardwareNoiseSuppressor(false)
            .setUseLowLatency(false)
            .createAudioDeviceModule()
        audioDeviceModule = localAudioDeviceModule
        val localFactory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(localAudioDeviceModule)
            .createPeerConnectionFactory()
        factory = localFactory

        // Unified Plan SDP is used. Continual gathering keeps finding and sending candidates after
        // network changes, which the ICE restart path relies on. The audio jitter buffer is capped
        // at 50 packets.
        val configuration = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            audioJitterBufferMaxPackets = 50
            audioJitterBufferFastAccelerate = true
            enableDscp = true
        }
        val connection = localFactory.createPeerConnection(
            configuration,
            object : PeerConnection.Observer {
                override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit
                // Only ICE connection changes drive the status text and recovery. The
                // standardized-state callback and the other unused callbacks are no-ops.
                override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
                    AppLog.info("call.ice", "ICE state: $state")
                    when (state) {
                        PeerConnection.IceConnectionState.CHECKING -> {
                            listener.onState("Проверяем прямой маршрут и TURN…")
                        }
                        PeerConnection.IceConnectionState.CONNECTED,
                        PeerConnection.IceConnectionState.COMPLETED -> {
                            listener.onState("Маршрут найден · устанавливаем защищённый аудиоканал…")
                        }
                        // DISCONNECTED can clear up on its own, so recovery waits 1.5 seconds and
                        // starts only if the state is still DISCONNECTED and the call is active.
                        PeerConnection.IceConnectionState.DISCONNECTED -> {
                            listener.onState("Сеть изменилась · восстанавливаем звонок…")
                            scope.launch {
                                delay(1_500)
                                if (active.get() && peerConnection?.iceConnectionState() ==
                                    PeerConnection.IceConnectionState.DISCONNECTED) {
                                    recoverIce()
                                }
                            }
                        }
                        PeerConnection.IceConnectionState.FAILED -> recoverIce()
                        // Cleanup closes the connection only after active is already false, so
                        // this branch ends the call only when the connection closes for some other
                        // reason.
                        PeerConnection.IceConnectionState.CLOSED -> {
                            if (active.get()) stopInternal("WebRTC-соединение закрыто")
                        }
                        else -> Unit
                    }
                }
                override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
                override fun onStandardizedIceConnectionChange(state: PeerConnection.IceConnectionState) = Unit
                override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {
                    AppLog.info("call.webrtc", "Peer connection state: $state")
                    when (state) {
                        // This is the point at which the call counts as up: it disarms the
                        // 60-second watchdog and lets a running recovery check reset its flag.
                        PeerConnection.PeerConnectionState.CONNECTED -> {
                            mediaConnected.set(true)
                            listener.onConnected()
                            listener.onState("WebRTC · Opus · соединение установлено")
                        }
                        // Both ICE FAILED and connection FAILED can call recoverIce for the same
                        // outage; the iceRecoveryStarted flag lets only the first one act.
                        PeerConnection.PeerConnectionState.FAILED -> recoverIce()
                        else -> Unit
                    }
                }
                // Each local candidate is sent immediately, with no local buffering.
                // sendEncryptedSignal drops it if the call is inactive or no socket is open.
                override fun onIceCandidate(candidate: IceCandidate) {
                    sendEncryptedSignal(
                        JSONObject()
                            .put("kind", "ice_candidate")
                            .put("candidate", candidate.sdp)
                            .put("sdp_mid", candidate.sdpMid)
                            .put("sdp_mline_index", candidate.sdpMLineIndex)
                    )
                }
                override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
                override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {
                    AppLog.info("call.ice", "ICE gathering state: $state")
                    if (state == PeerConnection.IceGatheringState.COMPLETE) {
                        sendEncryptedSignal(JSONObject().put("kind", "end_of_candidates"))
                    }
                }
                override fun onIceCandidateError(event: IceCandidateErrorEvent) {
                    AppLog.warn(
                        "call.ice",
                        "ICE candidate error ${event.errorCode} (${event.url}): ${event.errorText}"
                    )
                }
                override fun onAddStream(stream: MediaStream) = Unit
                override fun onRemoveStream(stream: MediaStream) = Unit
                override fun onDataChannel(channel: DataChannel) = Unit
                override fun onRenegotiationNeeded() = Unit
                override fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent) = Unit
                // A single remote track can be reported through both onAddTrack and onTrack;
                // attachRemoteAudio ignores the repeat.
                override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {
                    attachRemoteAudio(receiver.track())
                }
                override fun onTrack(transceiver: RtpTransceiver) {
                    attachRemoteAudio(transceiver.receiver.track())
                }
                override fun onRemoveTrack(receiver: RtpReceiver) = Unit
            }
        )
            ?: throw IllegalStateException("не удалось создать PeerConnection")

        addCallBreadcrumb("peer_connection_created")
        peerConnection = connection
        addCallBreadcrumb("audio_source_creating")
        val source = localFactory.createAudioSource(MediaConstraints())
        addCallBreadcrumb("audio_source_created")
        audioSource = source
        val track = localFactory.createAudioTrack("native-messenger-audio", source)
        addCallBreadcrumb("local_audio_track_created")
        // The track starts enabled unless setMuted was called earlier.
        track.setEnabled(!muted.get())
        localAudioTrack = track
        connection.addTrack(track, listOf("native-messenger"))
        addCallBreadcrumb("local_audio_track_added")
    }

    /**
     * The webSocket block runs for the whole life of the socket. Any way out of it ends the call
     * while it is still active: cancellation, an error, or the server closing the socket. The
     * catch blocks and finally can each call stopInternal; only the first call acts. finally
     * always clears socket, so later sends are dropped.
     */
    private fun openSignalingSocket() {
        AppLog.info("call.signaling", "Opening signaling socket")
        scope.launch {
            try {
                http.webSocket({
                    url(WSS_URL)
                    header("Authorization", "Bearer $accessToken")
                }) {
                    runSignalingSocket(this)
                }
            } catch (_: kotlinx.coroutines.CancellationException) {
                AppLog.warn("call.signaling", "Signaling socket cancelled")
                if (active.get()) stopInternal("Signaling остановлен")
            } catch (error: Throwable) {
                AppLog.error("call.signaling", "Signaling socket failed", error)
                if (active.get()) stopInternal("Signaling: ${safeMessage(error)}")
            } finally {
                AppLog.info("call.signaling", "Signaling socket closed")
                socket = null
                if (active.get()) {
                    stopInternal("Потеряна связь с сервером звонков. Позвоните ещё раз")
                }
            }
        }
    }

    /**
     * Envelopes are filtered in order before decryption. The type must be "webrtc" and the version
     * must be 1. The call and conversation ids must match exactly, while the sender and target
     * device ids are compared ignoring case. The payload is then Base64-decoded, decrypted against
     * the peer's device id and unpacked; a null decryption is dropped. Any exception on the way,
     * such as bad JSON, bad Base64, a missing key or a failed length check, silently discards the
     * signal.
     */
    internal fun receiveSignal(text: String) {
        try {
            val envelope = JSONObject(text)
            if (envelope.optString("type") != "webrtc") return
            if (envelope.optInt("version") != SIGNAL_VERSION) return
            if (
                envelope.optString("call_id") != callId.toString() ||
                    envelope.optString("conversation_id") != conversationId.toString() ||
                    !envelope.optString("sender_device_id")
                        .equals(peerDeviceId, ignoreCase = true) ||
                    !envelope.optString("target_device_id")
                        .equals(deviceId, ignoreCase = true)
            ) {
                return
            }
            val ciphertext = Base64.decode(
                envelope.getJSONObject("payload").getString("ciphertext"),
                Base64.NO_WRAP
            )
            val plaintext = NativeBridge.decryptCallFrame(offerJson, peerDeviceId, ciphertext)
                ?: return
            val signal = decodeInnerSignal(plaintext)
            AppLog.info("call.signaling", "Received signal: ${signal.getString("kind")}")
            // Each kind is acted on only by the matching role, so a misrouted offer or answer is
            // ignored. A hangup's own reason becomes the local stop reason, with a default used
            // when it is blank.
            when (signal.getString("kind")) {
                "ready" -> if (initiator) createOffer()
                "offer" -> if (!initiator) acceptOffer(signal.getString("sdp"))
                "answer" -> if (initiator) acceptAnswer(signal.getString("sdp"))
                "ice_candidate" -> addRemoteCandidate(signal)
                "media_state" -> {
                    val remoteMuted = signal.optBoolean("muted")
                    peerMuted.set(remoteMuted)
                    if (remoteMuted) peerSpeaking.set(false)
                    listener.onAudioState(peerSpeaking.get(), remoteMuted)
                }
                "hangup" -> stopInternal(signal.optString("reason").ifBlank { "Собеседник завершил звонок" })
            }
        } catch (_: Exception) {
            // Некорректные сигналы игнорируются.
        }
    }

    /**
     * The compareAndSet makes only the first "ready" produce an offer. Success goes to
     * setLocalAndSend, and any create or set failure ends the call through SdpAdapter.
     */
    private fun createOffer() {
        if (!active.get() || !initiator || !offerStarted.compareAndSet(false, true)) return
        AppLog.info("call.sdp", "Creating local offer")
        listener.onState("Создаём защищённое WebRTC-предложение…")
        peerConnection?.createOffer(object : SdpAdapter() {
            override fun onCreateSuccess(sdp: SessionDescription) {
                setLocalAndSend(sdp, "offer")
            }
        }, MediaConstraints())
    }

    /**
     * After the remote offer is applied, the flag is set before the buffer is flushed. A candidate
     * that arrives in between therefore goes straight to the connection, and one that arrived
     * earlier is picked up by the flush. Only then is the answer created.
     */
    private fun acceptOffer(sdp: String) {
        if (!active.get() || !remoteSdpGate.accept(sdp)) return
        AppLog.info("call.sdp", "Applying remote offer")
        val description = SessionDescription(SessionDescription.Type.OFFER, sdp)
        peerConnection?.setRemoteDescription(object : SdpAdapter() {
            override fun onSetSuccess() {
                remoteDescriptionSet.set(true)
                flushPendingCandidates()
                peerConnection?.createAnswer(acceptOfferSdpObserver(), MediaConstraints())
            }
        }, description)
    }

    /**
     * Same flag-then-flush order as acceptOffer, but no further SDP is created.
     */
    private fun acceptAnswer(sdp: String) {
        if (!active.get() || !remoteSdpGate.accept(sdp)) return
        AppLog.info("call.sdp", "Applying remote answer")
        peerConnection?.setRemoteDescription(object : SdpAdapter() {
            override fun onSetSuccess() {
                remoteDescriptionSet.set(true)
                flushPendingCandidates()
            }
        }, SessionDescription(SessionDescription.Type.ANSWER, sdp))
    }

    /**
     * The SDP is sent only after it has been applied locally, so the peer never receives a
     * description this side failed to set.
     */
    internal fun setLocalAndSend(description: SessionDescription, kind: String) {
        AppLog.info("call.sdp", "Applying and sending local $kind")
        peerConnection?.setLocalDescription(object : SdpAdapter() {
            override fun onSetSuccess() {
                sendEncryptedSignal(
                    JSONObject().put("kind", kind).put("sdp", description.description)
                )
            }
        }, description)
    }

    /**
     * A candidate that RemoteIceCandidate.parse rejects is dropped silently. Once the remote
     * description is set, candidates are added outside the lock.
     */
    private fun addRemoteCandidate(signal: JSONObject) {
        val candidate = RemoteIceCandidate.parse(signal) ?: return
        // Candidates that arrive before the remote description are buffered, since the peer
        // connection cannot apply them yet. More than 128 buffered candidates ends the call
        // instead of growing without bound.
        // The check and the buffering share the flush's lock, so no candidate lands in the buffer
        // after it was flushed.
        synchronized(pendingCandidates) {
            if (!remoteDescriptionSet.get()) {
                if (pendingCandidates.size >= 128) {
                    stopInternal("Не удалось согласовать сетевой маршрут звонка")
                    return
                }
                pendingCandidates.add(candidate)
                return
            }
        }
        peerConnection?.addIceCandidate(candidate)
    }

    /**
     * If no connection exists yet, the buffer is left untouched. Otherwise every buffered
     * candidate is applied and the buffer emptied under the same lock that addRemoteCandidate
     * uses.
     */
    private fun flushPendingCandidates() {
        val connection = peerConnection ?: return
        synchronized(pendingCandidates) {
            pendingCandidates.forEach(connection::addIceCandidate)
            pendingCandidates.clear()
        }
    }

    /**
     * Tracks that are not audio are ignored, and the same track is enabled only once.
     */
    private fun attachRemoteAudio(track: MediaStreamTrack?) {
        val audioTrack = track as? AudioTrack ?: return
        if (remoteAudioTrack === audioTrack) return
        remoteAudioTrack = audioTrack
        audioTrack.setEnabled(true)
    }

    /**
     * The sequence number is taken before encryption, so a frame that NativeBridge fails to
     * encrypt is dropped but its number is still used up.
     */
    internal fun sendEncryptedSignal(signal: JSONObject) {
        if (!active.get()) return
        val activeSocket = socket ?: return
        val ciphertext = NativeBridge.encryptCallFrame(
            offerJson,
            deviceId,
            signalSequence.incrementAndGet(),
            encodeInnerSignal(signal)
        ) ?: return
        val envelope = JSONObject()
            .put("type", SIGNAL_TYPE)
            .put("version", SIGNAL_VERSION)
            .put("call_id", callId.toString())
            .put("conversation_id", conversationId.toString())
            .put("target_device_id", peerDeviceId)
            .put(
                "payload",
                JSONObject()
                    .put("kind", "opaque")
                    .put("ciphertext", Base64.encodeToString(ciphertext, Base64.NO_WRAP))
            )
        // Sending is a suspend call, so it runs in the session scope; a failed send ends the call.
        scope.launch { sendSignalFrame(activeSocket, envelope) }
    }

    /**
     * Layout: a two-byte little-endian length, the UTF-8 JSON, then one padding byte when the
     * length is odd, so the total is always even. Example: 5 bytes of JSON become 2 + 5 + 1 = 8
     * bytes, starting with 05 00. The 30,000-byte cap stays below 32,767, so toShort never wraps.
     */
    internal fun encodeInnerSignal(signal: JSONObject): ByteArray {
        val plaintext = signal.toString().toByteArray(Charsets.UTF_8)
        require(plaintext.size <= MAX_SIGNAL_PLAINTEXT) { "WebRTC signal is too large" }
        val paddingLength = (plaintext.size and 1)
        return ByteBuffer.allocate(2 + plaintext.size + paddingLength)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putShort(plaintext.size.toShort())
            .put(plaintext)
            .array()
    }

    /**
     * The prefix is read as an unsigned 16-bit value and must fit within the remaining bytes; any
     * padding after it is ignored. Example: an 8-byte buffer starting with 05 00 yields bytes 2
     * through 6 as JSON.
     */
    internal fun decodeInnerSignal(plaintext: ByteArray): JSONObject {
        require(plaintext.size >= 2)
        val length = ByteBuffer.wrap(plaintext, 0, 2)
            .order(ByteOrder.LITTLE_ENDIAN)
            .short.toInt() and 0xFFFF
        require(length <= plaintext.size - 2)
        return JSONObject(String(plaintext, 2, length, Charsets.UTF_8))
    }

    /**
     * The first caller flips active and does the work; later calls return at once. The hangup
     * frame is built here rather than through sendEncryptedSignal, because that method returns
     * early once active is false. runCatching keeps an encoding or encryption error from blocking
     * the cleanup below.
     */
    internal fun stopInternal(reason: String) {
        if (!active.compareAndSet(true, false)) return
        AppLog.info("call.webrtc", "Stopping call session: $reason")
        addCallBreadcrumb("call_session_stop_requested")
        runCatching {
            val activeSocket = socket
            if (activeSocket != null) {
                val ciphertext = NativeBridge.encryptCallFrame(
                    offerJson,
                    deviceId,
                    signalSequence.incrementAndGet(),
                    encodeInnerSignal(JSONObject().put("kind", "hangup").put("reason", reason))
                )
                if (ciphertext != null) {
                    val envelope = JSONObject()
                        .put("type", SIGNAL_TYPE)
                        .put("version", SIGNAL_VERSION)
                        .put("call_id", callId.toString())
                        .put("conversation_id", conversationId.toString())
                        .put("target_device_id", peerDeviceId)
                        .put(
                            "payload",
                            JSONObject()
                                .put("kind", "opaque")
                                .put(
                                    "ciphertext",
                                    Base64.encodeToString(ciphertext, Base64.NO_WRAP)
                                )
                        )
                    scope.launch { sendStopSignal(activeSocket, envelope) }
                }
            }
        }
        // A second guard, so that the teardown task is submitted to the executor at most once.
        if (!cleanupStarted.compareAndSet(false, true)) return
        // Teardown order: the peer connection is closed and disposed before the local track and
        // source, and the factory before its audio module. The audio manager is then returned to
        // normal mode with the speaker and Bluetooth SCO off, focus is released, the HTTP client
        // is closed and the scope is cancelled. finally makes onStopped and the executor shutdown
        // happen even if a dispose throws.
        cleanupExecutor.execute {
            try {
                socket = null
                remoteAudioTrack = null
                peerConnection?.close()
                peerConnection?.dispose()
                peerConnection = null
                localAudioTrack?.dispose()
                localAudioTrack = null
                audioSource?.dispose()
                audioSource = null
                factory?.dispose()
                factory = null
                audioDeviceModule?.release()
                audioDeviceModule = null
                audioManager?.let { manager ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        manager.clearCommunicationDevice()
                    } else {
                        manager.isBluetoothScoOn = false
                        manager.stopBluetoothSco()
                    }
                    manager.isSpeakerphoneOn = false
                    manager.mode = AudioManager.MODE_NORMAL
                }
                releaseAudioFocus()
                http.close()
                scope.cancel()
                addCallBreadcrumb("call_session_stopped")
            } catch (error: Throwable) {
                Sentry.captureException(error)
            } finally {
                listener.onStopped(reason)
                cleanupExecutor.shutdown()
            }
        }
    }

    /**
     * Each setup and stop step is logged and recorded as a Sentry breadcrumb tagged with the call
     * id, so a later report shows how far the call got.
     */
    private fun addCallBreadcrumb(message: String) {
        AppLog.info("call.webrtc", message)
        Sentry.addBreadcrumb(
            Breadcrumb().apply {
                category = "webrtc"
                this.message = message
                data["call_id"] = callId.toString()
            }
        )
    }

    /**
     * On API 31 and later, speaker mode picks the built-in speaker. Otherwise the first preferred
     * headset is chosen, falling back to the earpiece. If nothing matches, the current device is
     * left as it is. Older APIs use the speakerphone and SCO flags instead. Any exception is sent
     * to Sentry rather than thrown.
     */
    private fun routeAudio(speaker: Boolean) {
        val manager = audioManager ?: return
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val selected = manager.availableCommunicationDevices.firstOrNull { device ->
                    if (speaker) {
                        device.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                    } else {
                        isPreferredHeadset(device.type)
                    }
                } ?: if (!speaker) {
                    manager.availableCommunicationDevices.firstOrNull {
                        it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                    }
                } else null
                selected?.let(manager::setCommunicationDevice)
            } else {
                @Suppress("DEPRECATION")
                manager.isSpeakerphoneOn = speaker
                // Before API 31, earpiece mode also starts Bluetooth SCO when the device reports
                // it available, and speaker mode stops it; the call's end stops it too.
                if (!speaker && manager.isBluetoothScoAvailableOffCall) {
                    manager.startBluetoothSco()
                    manager.isBluetoothScoOn = true
                } else if (speaker) {
                    manager.isBluetoothScoOn = false
                    manager.stopBluetoothSco()
                }
            }
        }.onFailure(Sentry::captureException)
    }

    /**
     * Puts the device in communication mode and requests transient voice focus. Losing focus only
     * updates the status text and does not end the call. Audio is then routed to a headset or the
     * earpiece by default.
     */
    private fun prepareAudio() {
        val manager = audioManager ?: return
        manager.mode = AudioManager.MODE_IN_COMMUNICATION
        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        audioFocusRequest = AudioFocusRequest.Builder(
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
        )
            .setAudioAttributes(attributes)
            .setAcceptsDelayedFocusGain(false)
            .setOnAudioFocusChangeListener { change ->
                if (change == AudioManager.AUDIOFOCUS_LOSS) {
                    listener.onState("Аудиофокус занят другим приложением")
                }
            }
            .build()
        manager.requestAudioFocus(requireNotNull(audioFocusRequest))
        routeAudio(false)
    }

    private fun releaseAudioFocus() {
        val manager = audioManager ?: return
        audioFocusRequest?.let(manager::abandonAudioFocusRequest)
        audioFocusRequest = null
    }

    /**
     * Only one recovery runs at a time. After the ICE restart, an 8-second check ends the call
     * unless the connection is CONNECTED; if it is, the flag is cleared so a later outage can
     * start a new recovery. Example: ICE FAILED at 0 s, restart, CONNECTED at 3 s, so at 8 s the
     * flag is reset.
     */
    private fun recoverIce() {
        if (!active.get() || !iceRecoveryStarted.compareAndSet(false, true)) return
        listener.onState("Восстанавливаем защищённый аудиоканал…")
        runCatching {
            peerConnection?.restartIce()
        }
        scope.launch {
            delay(8_000)
            val state = peerConnection?.connectionState()
            if (active.get() && state != PeerConnection.PeerConnectionState.CONNECTED) {
                stopInternal("WebRTC: не удалось восстановить соединение")
            } else {
                iceRecoveryStarted.set(false)
            }
        }
    }

    /**
     * Retries timeouts (408), too-early (425), rate limiting (429) and every 5xx. Codes such as
     * 401, 403 or 404 fail the ICE request at once.
     */
    private fun isRetryableHttpStatus(status: Int): Boolean {
        return status == 408 || status == 425 || status == 429 || status >= 500
    }

    /**
     * Inner class so that any SDP create or set failure can end this session through stopInternal,
     * with the WebRTC error text as the reason.
     */
    internal abstract inner class SdpAdapter : SdpObserver {
        override fun onCreateSuccess(description: SessionDescription) = Unit
        override fun onSetSuccess() = Unit
        override fun onCreateFailure(error: String) = stopInternal("WebRTC SDP: $error")
        override fun onSetFailure(error: String) = stopInternal("WebRTC SDP: $error")
    }

    internal companion object {
        const val WSS_URL = "wss://voice-relay.example/v2/ws"
        const val ICE_CONFIG_URL =
            "https://voice-relay.example/v1/calls/ice-config"
        /**
         * With three attempts and a 500 ms base, the ICE request waits 500 ms and then 1000 ms
         * between tries.
         */
        const val ICE_CONFIG_ATTEMPTS = 3
        const val ICE_CONFIG_RETRY_BASE_MS = 500L
        const val SIGNAL_TYPE = "webrtc"
        const val SIGNAL_VERSION = 1
        /**
         * Upper bound on a signal's UTF-8 JSON size, kept within the two-byte length prefix that
         * encodeInnerSignal writes.
         */
        const val MAX_SIGNAL_PLAINTEXT = 30_000

        /**
         * Process-wide and double-checked: the volatile read skips the lock once initialization
         * has happened, and the check inside the lock stops two sessions from initializing at the
         * same time.
         */
        @Volatile private var initialized = false
        private val initializationLock = Any()

        fun initializeWebRtc(context: Context) {
            if (initialized) return
            synchronized(initializationLock) {
                if (initialized) return
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions
                        .builder(context.applicationContext)
                        .setEnableInternalTracer(false)
                        .createInitializationOptions()
                )
                initialized = true
            }
        }

        /**
         * TYPE_BLE_HEADSET is accepted only on API 31 and later; Bluetooth SCO, wired and USB
         * headsets are accepted on every version.
         */
        fun isPreferredHeadset(type: Int): Boolean {
            return type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    type == AudioDeviceInfo.TYPE_BLE_HEADSET) ||
                type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                type == AudioDeviceInfo.TYPE_USB_HEADSET
        }

        /**
         * Falls back to the exception's simple class name when the message is null or blank; for
         * example, an IOException with no message gives "IOException".
         */
        fun safeMessage(error: Throwable): String = error.message?.takeIf(String::isNotBlank)
            ?: error::class.java.simpleName
    }
}
