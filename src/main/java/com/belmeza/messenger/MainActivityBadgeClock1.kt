package com.belmeza.messenger

import android.os.SystemClock
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Unbound reference to SystemClock.elapsedRealtime, a monotonic clock unaffected by wall-clock
 * changes.
 */
internal object MainActivityBadgeClock1
    : FunctionReferenceImpl(
    0,
    android.os.SystemClock::class.java,
    "elapsedRealtime",
    "elapsedRealtime()J",
    0
), Function0<Long> {
    override operator fun invoke(): Long {
        return SystemClock.elapsedRealtime()
    }
}
