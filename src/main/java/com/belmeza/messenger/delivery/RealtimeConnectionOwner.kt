/*
 * Keeps one realtime transport connection alive: a coordinator coroutine launches one attempt job
 * at a time, waits until that job ends or a reconnect signal arrives, then restarts at once or
 * after a backoff delay. A shared generation counter is bumped for each attempt, each reconnect()
 * and close(), and attempt callbacks reach the listener only while their captured generation is
 * still current. start() or reconnect() begins the loop, and close() is final because it cancels
 * the scope and the signal channel.
 */
package com.belmeza.messenger.delivery

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Owns the lifecycle of a single realtime transport connection.
 *
 * Connection attempts run in one coroutine scope. Callbacks from stale attempts are ignored by
 * a monotonic generation, and failed attempts are retried with reconnect backoff.
 */
internal class RealtimeConnectionOwner(
    private val listener: Listener,
    private val connect: suspend (Attempt) -> Unit,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val backoff: ReconnectBackoff = ReconnectBackoff(),
) {
    /**
     * Callbacks run on the scope's dispatcher threads, and any exception they throw is swallowed
     * by notifySafely.
     */
    interface Listener {
        fun onConnectionChanged(connected: Boolean)

        fun onEvent()

        fun onFailure(error: Exception)
    }

    interface Attempt {
        /** Reports that the transport session is established. */
        fun connected()

        /** Forwards an incoming event to the listener. */
        fun event()
    }

    private val closed = AtomicBoolean()
    private val generation = AtomicLong()
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    /**
     * Conflated, so several reconnect requests made before the coordinator reads them collapse
     * into one pending signal.
     */
    private val reconnects = Channel<Unit>(Channel.CONFLATED)
    /**
     * Set once by start and never cleared, so later start calls do nothing.
     */
    private var coordinator: Job? = null

    @Synchronized
    fun start() {
        if (closed.get() || coordinator != null) return
        coordinator = scope.launch { runConnections() }
    }

    /** Drops the current attempt and starts a fresh one without waiting for backoff. */
    @Synchronized
    fun reconnect() {
        if (closed.get()) return
        // Bumping first makes the running attempt's callbacks stale immediately, before the
        // coordinator sees the signal.
        generation.incrementAndGet()
        reconnects.trySend(Unit)
        start()
    }

    @Synchronized
    fun close() {
        // The compare-and-set lets only the first close run, and the generation bump silences
        // callbacks still in flight.
        if (!closed.compareAndSet(false, true)) return
        generation.incrementAndGet()
        scope.cancel()
        reconnects.cancel()
    }

    private fun notifySafely(action: () -> Unit) {
        try {
            action()
        } catch (exception: Exception) {
            // Listener failures must not break the connection loop.
        }
    }

    private fun isCurrent(token: Long): Boolean = !closed.get() && token == generation.get()

    /**
     * For an attempt with generation 5, the compare-and-set moves it to 6 and reports one
     * disconnect; if reconnect or close already moved it, nothing is reported.
     */
    private fun notifyIfLatest(token: Long) {
        val nextGeneration = token + 1
        if (
            generation.compareAndSet(token, nextGeneration) &&
            !closed.get() &&
            generation.get() == nextGeneration
        ) {
            notifySafely { listener.onConnectionChanged(false) }
        }
    }

    private suspend fun runConnections() {
        var activeJob: Job? = null
        try {
            while (scope.isActive && !closed.get()) {
                // Drains requests made before this attempt so they do not cancel it straight away.
                while (reconnects.tryReceive().isSuccess) Unit

                val attemptGeneration = generation.incrementAndGet()
                // Ensures onConnectionChanged(true) fires once per attempt, and later tells
                // backoff whether the attempt ever connected.
                val connected = AtomicBoolean()
                val attempt = object : Attempt {
                    override fun connected() {
                        if (isCurrent(attemptGeneration) && connected.compareAndSet(false, true)) {
                            notifySafely { listener.onConnectionChanged(true) }
                        }
                    }

                    override fun event() {
                        if (isCurrent(attemptGeneration)) {
                            notifySafely { listener.onEvent() }
                        }
                    }
                }

                val job = scope.launch {
                    try {
                        if (isCurrent(attemptGeneration)) {
                            notifySafely { listener.onConnectionChanged(false) }
                        }
                        connect(attempt)
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (exception: Exception) {
                        if (isCurrent(attemptGeneration)) {
                            notifySafely { listener.onFailure(exception) }
                        }
                    } finally {
                        notifyIfLatest(attemptGeneration)
                    }
                }
                activeJob = job

                // Yields true if a reconnect signal arrives first and false if the attempt
                // finished on its own.
                val restartNow = select<Boolean> {
                    reconnects.onReceive { true }
                    job.onJoin { false }
                }
                // Joining guarantees the attempt's finally block has already run before the
                // generation is read below.
                job.cancelAndJoin()
                activeJob = null

                if (closed.get()) break
                // With attempt 5, notifyIfLatest leaves 6, so this is false; if a reconnect() also
                // bumped the counter to 7, it is true.
                val ownedReconnect = generation.get() != attemptGeneration + 1
                if (restartNow || ownedReconnect || reconnects.tryReceive().isSuccess) {
                    backoff.reset()
                    continue
                }

                // The delay comes from the backoff, based on whether this attempt ever connected.
                val delayMillis = backoff.afterAttempt(connected.get())
                // Waits out the delay unless a reconnect request arrives first, which also resets
                // the backoff.
                val reconnectRequested = withTimeoutOrNull(delayMillis) {
                    reconnects.receive()
                    true
                } == true
                if (reconnectRequested) backoff.reset()
            }
        } finally {
            // NonCancellable lets the attempt still be cancelled and joined when close() cancels
            // this coroutine.
            withContext(NonCancellable) {
                activeJob?.cancelAndJoin()
            }
        }
    }
}
