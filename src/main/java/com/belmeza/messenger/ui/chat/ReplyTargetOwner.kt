/*
 * Runs a repeating lookup for one reply target while the lifecycle is at least STARTED, storing
 * each result in lastStatus and calling deleted on DELETED. refresh replaces the request and
 * cancels any running job. A generation counter marks the current job, so results from a replaced
 * or stopped job are dropped. onStart re-probes the remembered request, and onDestroy clears it.
 */
package com.belmeza.messenger.ui.chat

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Lifecycle-aware owner for one reply-target probe at a time.
 */
internal class ReplyTargetOwner(
    private val lifecycleOwner: LifecycleOwner,
    private val lookup: suspend (ReplyTargetRequest) -> ReplyTargetStatus,
    private val deleted: (ReplyTargetRequest) -> Unit,
) : DefaultLifecycleObserver {
    private var generation = 0L
    private var job: Job? = null
    private var requested: ReplyTargetRequest? = null
    private var refreshPending = false
    internal var lastStatus: ReplyTargetStatus? = null
        private set

    init {
        lifecycleOwner.lifecycle.addObserver(this)
    }

    fun refresh(request: ReplyTargetRequest?, force: Boolean = false) {
        // A forced refresh of the request already being probed waits until the job ends; the
        // finally block then replays it.
        if (request == requested && job?.isActive == true) {
            refreshPending = refreshPending || force
            return
        }
        if (request == requested && !force) return
        job?.cancel()
        refreshPending = false
        val operationGeneration = ++generation
        requested = request
        if (request == null || !lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
        job = lifecycleOwner.lifecycleScope.launch {
            try {
                // At most 32 lookups; only the first two attempts are retried on error.
                repeat(32) { attempt ->
                    val status = try {
                        lookup(request)
                    } catch (cancelled: CancellationException) {
                        // Rethrown so cancellation ends the loop instead of counting as ERROR.
                        throw cancelled
                    } catch (ignored: Exception) {
                        ReplyTargetStatus.ERROR
                    }
                    if (generation != operationGeneration || requested != request) return@launch
                    lastStatus = status
                    if (status == ReplyTargetStatus.DELETED) deleted(request)
                    // ERROR on attempts 0 and 1 waits 50 ms and retries, but ERROR from attempt 2
                    // on ends the probe. PREPARING keeps polling.
                    if (status == ReplyTargetStatus.ERROR && attempt < 2) {
                        delay(50)
                    } else {
                        if (status != ReplyTargetStatus.PREPARING) return@launch
                        delay(50)
                    }
                }
            } finally {
                if (generation == operationGeneration && refreshPending) {
                    // This job is still active here, so refresh would only set refreshPending
                    // again unless job is cleared.
                    job = null
                    refresh(requested, force = true)
                }
            }
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        refresh(requested, force = true)
    }

    override fun onStop(owner: LifecycleOwner) {
        // The ending job then skips its pending replay, and requested is kept for onStart.
        generation += 1
        job?.cancel()
        job = null
    }

    override fun onDestroy(owner: LifecycleOwner) {
        refresh(null)
        owner.lifecycle.removeObserver(this)
    }
}
