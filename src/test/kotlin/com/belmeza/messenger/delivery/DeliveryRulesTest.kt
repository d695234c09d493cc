/*
 * Checks three delivery rules: ConnectionBannerPolicy's grace before showing a failure,
 * ReconnectBackoff's capped doubling, and RealtimeConnectionOwner's ignoring of calls from
 * attempts it has replaced or closed. The banner and backoff tests feed timestamps and outcomes in
 * sequence and check each returned value. The owner test runs a real connect loop whose first
 * attempt throws, then records listener calls in order.
 */
package com.belmeza.messenger.delivery

import com.belmeza.messenger.ui.chat.ConnectionBannerPolicy
import com.belmeza.messenger.ui.chat.ConnectionBannerPolicy.Decision
import com.belmeza.messenger.ui.chat.ConnectionBannerPolicy.State
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.awaitCancellation
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules realtime delivery rests on: the banner's grace, the reconnect backoff and stale attempts. */
class DeliveryRulesTest {
    @Test
    fun bannerHidesShortFailuresAndLatchesAuthUntilHealthy() {
        // A Decision holds the state to show and, while a failure is still within its grace, how
        // many milliseconds of grace remain.
        val banner = ConnectionBannerPolicy(graceMillis = 1_200)
        // The first failure state starts the grace period at 10_000, so the banner still shows
        // healthy with the full 1_200 left.
        assertEquals(Decision(State.HEALTHY, 1_200), banner.update(State.CONNECTING, 10_000))
        // Grace counts from the first failure: 10_500 - 10_000 = 500 ms gone, 700 left, even
        // though the state changed from connecting to offline.
        assertEquals(Decision(State.HEALTHY, 700), banner.update(State.OFFLINE, 10_500))
        // A clock that went back counts as no time passed.
        assertEquals(Decision(State.HEALTHY, 1_200), banner.update(State.OFFLINE, 9_000))
        // 11_200 - 10_000 = 1_200 ms reaches the grace, so offline is shown and no wait remains.
        assertEquals(Decision(State.OFFLINE), banner.update(State.OFFLINE, 11_200))
        // A healthy report clears the failure, so the next failure starts a fresh grace.
        assertEquals(Decision(State.HEALTHY), banner.update(State.HEALTHY, 11_300))
        assertEquals(Decision(State.HEALTHY, 1_200), banner.update(State.CONNECTING, 12_000))

        // Auth failures skip the grace and show at once.
        assertEquals(Decision(State.AUTH_REQUIRED), banner.update(State.AUTH_REQUIRED, 13_000))
        // Once auth is required, later connecting reports keep that state latched.
        assertEquals(Decision(State.AUTH_REQUIRED), banner.update(State.CONNECTING, 13_100))
        banner.reset()
        // reset() clears the latch and the failure's start.
        assertEquals(Decision(State.HEALTHY, 1_200), banner.update(State.CONNECTING, 13_200))
        val latched = ConnectionBannerPolicy(graceMillis = 1_200).apply { update(State.AUTH_REQUIRED, 5_000) }
        // A healthy report releases the auth latch as well.
        assertEquals(Decision(State.HEALTHY), latched.update(State.HEALTHY, 5_100))
    }

    @Test
    fun backoffGrowsWhileAttemptsFailUpToItsCapAndStartsOverAfterAConnect() {
        val backoff = ReconnectBackoff(initialMillis = 1_000, maxMillis = 5_000)
        // Each failure doubles the wait, 1_000, 2_000, 4_000, then 8_000 capped to 5_000, and it
        // stays at the cap.
        assertEquals(listOf(1_000L, 2_000L, 4_000L, 5_000L, 5_000L), List(5) { backoff.afterAttempt(false) })
        // A success restarts the sequence and itself takes the first 1_000 step, so the next
        // failure waits 2_000.
        assertEquals(1_000L, backoff.afterAttempt(true))
        assertEquals(2_000L, backoff.afterAttempt(false))
        backoff.reset()
        // reset() rewinds fully, so the next failure waits the initial 1_000.
        assertEquals(1_000L, backoff.afterAttempt(false))
    }

    @Test
    fun staleAttemptsAreIgnoredAndAFailedAttemptIsRetried() {
        // The listener's calls, in arrival order, checked all at once at the end.
        val calls = LinkedBlockingQueue<String>()
        // Each attempt that got past the first failure, handed out so the test can act on its
        // behalf.
        val attempts = LinkedBlockingQueue<RealtimeConnectionOwner.Attempt>()
        // Makes only the first connect attempt throw, so the owner's retry after a failure is
        // exercised.
        var failFirst = true
        val owner = RealtimeConnectionOwner(
            object : RealtimeConnectionOwner.Listener {
                // Records the connection change as up or down.
                override fun onConnectionChanged(connected: Boolean) = calls.put(if (connected) "up" else "down")
                override fun onEvent() = calls.put("event")
                override fun onFailure(error: Exception) = calls.put("failure ${error.message}")
            },
            { attempt ->
                if (failFirst) { failFirst = false; throw IOException("refused") }
                // Publishes the attempt so the test can drive it as that live connection.
                attempts.put(attempt)
                // Keeps the attempt running until the owner cancels it on reconnect or close.
                awaitCancellation()
            },
            backoff = ReconnectBackoff(initialMillis = 10, maxMillis = 10),
        )
        owner.start()
        // Waits up to five seconds for the retried attempt; !! fails the test if none arrives.
        val first = attempts.poll(5, TimeUnit.SECONDS)!!
        first.connected()
        // A second connected report from the same attempt produces no extra up in the expected
        // list.
        first.connected()
        first.event()
        // Reconnect replaces the first attempt and reports the connection down.
        owner.reconnect()
        val second = attempts.poll(5, TimeUnit.SECONDS)!!
        // Calls from the replaced first attempt are ignored: they add nothing to the expected
        // list.
        first.connected()
        first.event()
        second.event()
        owner.close()
        // After close, even the current attempt's event is ignored.
        second.event()
        // Gives any late listener calls time to land before the exact list is compared.
        Thread.sleep(100)
        assertEquals(listOf("down", "failure refused", "down", "down", "up", "event", "down", "event"), calls.toList())
    }
}
