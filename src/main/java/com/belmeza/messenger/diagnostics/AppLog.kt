/*
 * Writes app log events to a LocalLogStore on one background thread. info, warn and error queue
 * each event on a single-thread executor whose queue holds 256 tasks, and initialize creates the
 * store once. A full queue discards the event and raises a counter; the next task to run clears it
 * and writes one WARN first. initialize also chains a crash handler that writes FATAL directly,
 * then calls the earlier handler.
 */
package com.belmeza.messenger.diagnostics

import android.content.Context
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

object AppLog {
    @Volatile
    private var initialized = false

    @Volatile
    var store: LocalLogStore? = null
        private set

    private val dropped = AtomicLong()
    private const val QUEUE_CAPACITY = 256

    /**
     * Rejected tasks only increment dropped, so a full queue never throws to the caller.
     */
    private val writer = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(QUEUE_CAPACITY),
        { task -> Thread(task, "local-app-log") },
        RejectedExecutionHandler { _, _ -> dropped.incrementAndGet() }
    )

    fun initialize(context: Context) {
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            initialized = true
            // If the store can't be built, store stays null and every later append is skipped.
            store = runCatching { LocalLogStore(context.applicationContext) }.getOrNull()
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, error ->
                runCatching { store?.append("FATAL", "crash", "Uncaught exception", error) }
                previous?.uncaughtException(Thread.currentThread(), error)
            }
            info("lifecycle", "Application process started")
        }
    }

    fun info(category: String, message: String) = enqueue("INFO", category, message, null)

    fun warn(category: String, message: String, error: Throwable? = null) {
        enqueue("WARN", category, message, error)
    }

    fun error(category: String, message: String, error: Throwable? = null) {
        enqueue("ERROR", category, message, error)
    }

    internal fun droppedCount(): Long = dropped.get()

    private fun enqueue(level: String, category: String, message: String, error: Throwable?) {
        runCatching {
            writer.execute {
                val droppedCount = dropped.getAndSet(0L)
                if (droppedCount > 0L) {
                    store?.append("WARN", "logger", "Log events dropped by backpressure", null)
                }
                store?.append(level, category, message, error)
            }
        }
    }
}
