/*
 * Releases a resource by choosing the cleanup call that matches its runtime type: close, recycle
 * or release, or an orderly shutdown for executors. Types are checked in the listed order, so the
 * first matching branch wins.
 */
package com.belmeza.messenger

import android.content.res.TypedArray
import android.media.MediaDrm
import android.media.MediaMetadataRetriever
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

internal object ResourceReleaser {
    fun releaseResource(resource: Any?) {
        // A null argument or any unlisted type falls through to the else branch and throws
        // IllegalArgumentException.
        when(resource) {
            is AutoCloseable -> resource.close()
            is ExecutorService -> {
                // The common pool is never shut down; other executors are drained and
                // forced down once if the waiting thread gets interrupted.
                if (resource !== ForkJoinPool.commonPool()) {
                    var terminated = resource.isTerminated
                    if (!terminated) {
                        resource.shutdown()
                        var interrupted = false
                        while (!terminated) {
                            try {
                                // Waits in one-day slices until termination. An interrupt forces
                                // shutdownNow only once, and waiting goes on until the executor
                                // actually finishes.
                                terminated = resource.awaitTermination(1, TimeUnit.DAYS)
                            } catch (exception: InterruptedException) {
                                if (!interrupted) {
                                    resource.shutdownNow()
                                    interrupted = true
                                }
                            }

                        }

                        // The interrupt swallowed while waiting is set again so that callers can
                        // still see it.
                        if (interrupted) {
                            Thread.currentThread().interrupt()
                        }

                    }
                }
            }
            is TypedArray -> resource.recycle()
            is MediaMetadataRetriever -> resource.release()
            is MediaDrm -> resource.release()
            else -> throw IllegalArgumentException()
        }
    }
}
