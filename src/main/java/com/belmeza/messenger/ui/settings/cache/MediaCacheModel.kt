/*
 * Drives the media cache settings screen by running one background job at a time that either
 * rescans the app's cache directory or clears it together with the image loader's disk cache. Each
 * run marks the state busy, does the file work on the IO dispatcher, then replaces the whole state
 * with the outcome. Errors other than cancellation keep the prior inventory and only flag failure.
 */
package com.belmeza.messenger.ui.settings.cache

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import coil3.SingletonImageLoader
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MediaCacheModel(application: Application) : AndroidViewModel(application) {

    private val cache = ManagedMediaCache(application.cacheDir)
    private val mutable = MutableStateFlow(MediaCacheState())
    val state: StateFlow<MediaCacheState> = mutable.asStateFlow()
    private var work: Job? = null

    fun refresh() = run(clear = false)

    fun clear() = run(clear = true)

    private fun run(clear: Boolean) {
        // A second call while a job is still active is ignored, so a refresh and a clear never
        // overlap.
        if (work?.isActive == true) return
        mutable.value = mutable.value.copy(busy = true, failed = false, result = null)
        // Captured before launching so that clear works on the last scanned inventory.
        val inventory = mutable.value.inventory
        work = viewModelScope.launch {
            try {
                mutable.value = withContext(Dispatchers.IO) {
                    // Lets the cache scan and clear stop early once this job is cancelled.
                    val stopped = { !coroutineContext.isActive }
                    if (clear) {
                        val result = cache.clear(inventory, stopped)
                        val thumbnails = SingletonImageLoader.get(getApplication<Application>()).diskCache
                        // Freed thumbnail bytes are before minus after, floored at zero; for
                        // example 5000 before and 1000 after adds 4000.
                        val before = thumbnails?.size ?: 0L
                        thumbnails?.clear()
                        val after = thumbnails?.size ?: 0L
                        MediaCacheState(
                            inventory = result.after,
                            busy = false,
                            failed = result.failedFiles > 0,
                            result = result.copy(removedBytes = result.removedBytes + (before - after).coerceAtLeast(0L)),
                            thumbnailBytes = after,
                        )
                    } else {
                        // A fresh state resets busy, failed and result through its defaults.
                        MediaCacheState(
                            inventory = cache.scan(stopped),
                            thumbnailBytes = SingletonImageLoader.get(getApplication<Application>()).diskCache?.size ?: 0L,
                        )
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation still propagates instead of being reported as a
                // failure.
                throw e
            } catch (_: Exception) {
                mutable.value = mutable.value.copy(busy = false, failed = true)
            }
        }
    }
}
