/*
 * Supplies the milliseconds since boot, including deep sleep, as a callable clock.
 */
package com.belmeza.messenger

import android.os.SystemClock

internal object ElapsedRealtimeClock : Function0<Long> {
    override operator fun invoke(): Long {
        return SystemClock.elapsedRealtime()
    }
}
