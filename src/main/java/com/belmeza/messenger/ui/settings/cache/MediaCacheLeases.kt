/*
 * A process-wide registry, under one lock, that coordinates leases and deletions of cache paths.
 * acquire counts owners per normalized path and returns latches for deletions at or below that
 * path. whileUnleased refuses a path that is already being deleted or lies at or below any owned
 * path.
 */
package com.belmeza.messenger.ui.settings.cache

import java.io.File
import java.util.concurrent.CountDownLatch

object MediaCacheLeases {
    private val owners = linkedMapOf<String, Int>()
    private val deleting = linkedMapOf<String, CountDownLatch>()

    fun acquire(fileOrDirectory: File): MediaCacheLease {
        val path = fileOrDirectory.absoluteFile.normalize().path
        val pending = synchronized(this) {
            owners[path] = (owners[path] ?: 0) + 1
            // A deletion of this path, or of anything beneath it, that is already in progress
            // becomes pending for the new lease.
            deleting.filterKeys { it == path || it.startsWith("$path${File.separator}") }.values.toList()
        }
        return MediaCacheLease(pending) {
            synchronized(this) {
                // The count falls back to 1, so an unknown path goes to zero and is removed.
                val count = (owners[path] ?: 1) - 1
                if (count == 0) owners.remove(path) else owners[path] = count
            }
        }
    }

    // Runs block only while no lease covers the file; returns null if one does or it is already being deleted.
    internal fun <T> whileUnleased(file: File, block: () -> T): T? {
        val path = file.absoluteFile.normalize().path
        val latch = synchronized(this) {
            if (deleting.containsKey(path) || owners.keys.any { path == it || path.startsWith("$it${File.separator}") }) {
                return null
            }
            CountDownLatch(1).also { deleting[path] = it }
        }
        return try {
            block()
        } finally {
            // Even if block throws, the entry is cleared under the lock and the latch is released,
            // which wakes any lease waiting in awaitReady.
            synchronized(this) { deleting.remove(path) }
            latch.countDown()
        }
    }
}
