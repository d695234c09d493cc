/*
 * Runs at most one background organization sync at a time on an IO coroutine scope. Repeated
 * requests for the same device are limited to one per minute. request resolves the account through
 * NativeBridge and syncs through NativeOrganizationRepository. It swallows every failure except
 * cancellation, and busy is cleared in finally so later requests can go ahead. close marks the
 * owner closed and cancels the scope, after which request returns at once.
 */
package com.belmeza.messenger.organization

import android.content.Context
import android.os.SystemClock
import com.belmeza.messenger.NativeBridge
import com.belmeza.messenger.SecureStore
import com.belmeza.messenger.data.SessionStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

class OrganizationRefreshOwner(context: Context) {
    private val app = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val busy = AtomicBoolean()
    private val closed = AtomicBoolean()
    /**
     * Device and start time of the last launched sync; Long.MIN_VALUE means no sync has been
     * launched yet.
     */
    private var lastDevice: String? = null
    private var lastAttempt = Long.MIN_VALUE

    @Synchronized
    fun request(path: String, device: String, token: String) {
        if (closed.get() || busy.get()) return
        val now = SystemClock.elapsedRealtime()
        // A repeat for the same device within 60,000 ms is dropped, so a launch at 100,000 blocks
        // that device until 160,000. A request for a different device is not throttled.
        if (lastDevice == device && lastAttempt != Long.MIN_VALUE &&
            now - lastAttempt < 60_000
        ) return
        // compareAndSet claims busy before launching, and the coroutine's finally block releases
        // it.
        if (!busy.compareAndSet(false, true)) return
        lastDevice = device
        lastAttempt = now
        scope.launch {
            try {
                val account = JSONObject(
                    NativeBridge.resolveOrganizationAccount(path, device),
                )
                if (account.optBoolean("ok")) {
                    val repository = NativeOrganizationRepository(app)
                    val userId = account.getJSONObject("state").getString("userId")
                    val state = repository.sync(
                        OrganizationScope(path, userId, device),
                        token,
                    )
                    if (!closed.get()) {
                        val credentials = SessionStore(SecureStore(app)).load()
                        // When the saved session belongs to this device, a non-positive server
                        // time makes check throw, and the generic catch below absorbs it.
                        check(credentials?.deviceId != device || state.serverNowMs > 0)
                    }
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that close can stop the coroutine; finally still
                // clears busy.
                throw error
            } catch (_: Exception) {
            } finally {
                busy.set(false)
            }
        }
    }

    fun close() {
        closed.set(true)
        scope.cancel()
    }
}
