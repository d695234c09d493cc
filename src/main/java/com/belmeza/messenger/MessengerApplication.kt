/*
 * Sets up the process-wide application. At startup it installs capture protection and initializes
 * logging, ignoring any logging failure. It then registers a periodic update check and watches
 * process foreground and background transitions. Those transitions feed an UpdateEntryGate. When
 * the gate returns a value on foreground, that value goes to whichever automaticUpdateListener is
 * set at that moment. The class also acts as Coil's singleton factory, building the shared
 * ImageLoader.
 */
package com.belmeza.messenger

import android.app.Application
import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.disk.DiskCache
import coil3.memory.MemoryCache
import coil3.request.crossfade
import coil3.video.VideoFrameDecoder
import com.belmeza.messenger.diagnostics.AppLog
import com.belmeza.messenger.ui.settings.CaptureProtection
import com.belmeza.messenger.update.UpdateCheckWorker
import com.belmeza.messenger.update.UpdateEntryGate
import java.util.concurrent.TimeUnit
import okio.Path.Companion.toOkioPath

class MessengerApplication : Application(), SingletonImageLoader.Factory {
    /**
     * Volatile makes an assignment from any thread visible to the onStart callback. While the
     * field is null, any value the gate returns is dropped.
     */
    @Volatile
    var automaticUpdateListener: ((Long) -> Unit)? = null

    internal val updateEntryGate = UpdateEntryGate()

    override fun onCreate() {
        super.onCreate()
        CaptureProtection.install(this)
        // A failure to set up logging is ignored.
        runCatching { AppLog.initialize(this) }
        scheduleUpdateChecks()
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                // Only a non-null Long from the gate reaches the listener, and only if a listener
                // is set at that moment.
                updateEntryGate.onForeground()?.let { automaticUpdateListener?.invoke(it) }
            }

            override fun onStop(owner: LifecycleOwner) {
                // Going to the background only informs the gate; no listener is called.
                updateEntryGate.onBackground()
            }
        })
    }

    private fun scheduleUpdateChecks() {
        // The worker repeats every 6 hours and runs only while a network connection is available.
        val request = PeriodicWorkRequestBuilder<UpdateCheckWorker>(6, TimeUnit.HOURS)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .build()
        // The fixed unique name with the UPDATE policy makes repeated onCreate calls update the
        // existing periodic job instead of adding a second one.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "native-messenger-update-check",
            ExistingPeriodicWorkPolicy.UPDATE,
            request,
        )
    }

    // Coil loader with video-frame decoding, a 20% memory cache and a 128 MiB disk cache in cacheDir/coil.
    override fun newImageLoader(context: Context): ImageLoader =
        ImageLoader.Builder(context)
            .crossfade(false)
            .memoryCache {
                MemoryCache.Builder()
                    .maxSizePercent(context, 0.20)
                    .build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(context.cacheDir.resolve("coil").toOkioPath())
                    .maxSizeBytes(128L * 1024L * 1024L)
                    .build()
            }
            .components {
                add(VideoFrameDecoder.Factory())
            }
            .build()
}
