/*
 * Holds cache-retention screen state for one bound device and runs policy saving and pruning on
 * the IO dispatcher. bind resets state for a new device and starts a load, while save and retry
 * start the same update routine only when no earlier job is still active. update optionally writes
 * a policy, re-reads the stored one, prunes, and publishes a fresh state. On error it keeps the
 * last readable policy and flags failure. A result is published only if the device that started
 * the job is still bound.
 */
package com.belmeza.messenger.ui.settings.cache

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Bound view model for offline retention and explicit cache maintenance. */
class CacheRetentionModel(
    application: Application,
) : AndroidViewModel(application) {
    private val mutable = MutableStateFlow(CacheRetentionState())
    val state: StateFlow<CacheRetentionState> = mutable.asStateFlow()
    /**
     * Currently bound device; each job compares its own device against this before publishing
     * anything.
     */
    private var scope: String? = null
    /**
     * Latest launched job, used to ignore overlapping save or retry calls and cancelled when
     * another device is bound.
     */
    private var work: Job? = null

    /** Binds to a device and loads its retention state. */
    fun bind(device: String) {
        // Binding the same device again keeps the running job and the current state.
        if (scope == device) return
        work?.cancel()
        scope = device
        mutable.value = CacheRetentionState(deviceId = device)
        update(null)
    }

    /** Persists one selected policy and reports whether cleanup completed. */
    fun save(policy: CacheRetentionPolicy) {
        // A save made while work is running is dropped, not queued.
        if (work?.isActive == true) return
        update(policy)
    }

    /** Re-runs cleanup for the bound device. */
    fun retry() {
        if (work?.isActive == true) return
        update(null)
    }

    private fun update(policy: CacheRetentionPolicy?) {
        // A blank or unbound device starts no work and leaves the busy flag untouched.
        val device = scope?.takeIf { it.isNotBlank() } ?: return
        mutable.value = mutable.value.copy(busy = true, failed = false)
        work = viewModelScope.launch {
            try {
                val next = withContext(Dispatchers.IO) {
                    val store = CacheRetentionStore(getApplication(), device)
                    policy?.let(store::savePolicy)
                    val saved = store.read().policy
                    // The callback passed to prune below returns true once this coroutine is no
                    // longer active.
                    val active = currentCoroutineContext()
                    val result = store.prune { !active.isActive }
                    CacheRetentionState(
                        deviceId = device,
                        policy = saved,
                        failed = result.failedFiles > 0,
                        remainingBytes = result.retainedBytes,
                        overLimit = result.retainedBytes > saved.maximumBytes,
                    )
                }
                // A job whose device was unbound in the meantime discards its result.
                if (scope == device) mutable.value = next
            } catch (error: CancellationException) {
                // Cancellation is rethrown so it is not reported as a maintenance failure.
                throw error
            } catch (error: Exception) {
                // Fall back to the last readable policy and mark maintenance as failed.
                val recovered = withContext(Dispatchers.IO) {
                    // A failed read yields null here, so the policy already in state is kept.
                    runCatching {
                        CacheRetentionStore(getApplication(), device).read().policy
                    }.getOrNull()
                }
                if (scope == device) {
                    mutable.value = mutable.value.copy(
                        policy = recovered ?: mutable.value.policy,
                        busy = false,
                        failed = true,
                    )
                }
            }
        }
    }
}
