/*
 * A lease from MediaCacheLeases, holding the latches of deletions that were in progress when it
 * was taken; awaitReady blocks until they finish.
 */
package com.belmeza.messenger.ui.settings.cache

import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

class MediaCacheLease internal constructor(
    private val pending: List<CountDownLatch>,
    private val release: () -> Unit,
) : AutoCloseable {
    private val released = AtomicBoolean()

    fun isReady(): Boolean = pending.all { it.count == 0L }
    fun awaitReady() = pending.forEach { it.await() }

    override fun close() {
        // compareAndSet makes close idempotent, so the owner count drops only once.
        if (released.compareAndSet(false, true)) release()
    }
}
