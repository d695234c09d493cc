package com.belmeza.messenger

import androidx.compose.runtime.snapshotFlow
import com.belmeza.messenger.ui.chat.ConnectionBannerPolicy.State
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.collectLatest

/**
 * While the activity is started and signed in, keeps the realtime socket of the current access
 * token open (a new token opens a new socket): each event and each connect asks for a sync, and the
 * connection's state goes to the Chats tab's banner. A refused token asks for a sync, which
 * refreshes the session.
 */
internal suspend fun MainActivity.watchRealtime() = snapshotFlow { accessToken }.collectLatest { token ->
    if (token == null) return@collectLatest
    // Once a failure is shown, a later disconnect leaves OFFLINE or AUTH_REQUIRED on the banner
    // rather than CONNECTING; only a successful connect clears it.
    var failed = false
    val socket = MessageSocket(token, object : MessageSocket.Listener {
        override fun onEvent() = runOnUiThread { requestSync() }

        override fun onConnectionChanged(connected: Boolean) = runOnUiThread {
            if (connected) {
                failed = false
                chats.connectionChanged(State.HEALTHY)
                requestSync()
            } else if (!failed) {
                chats.connectionChanged(State.CONNECTING)
            }
        }

        override fun onFailure(error: Exception) = runOnUiThread {
            failed = true
            // A failure whose message contains "401" counts as a refused token.
            val refused = error.message.orEmpty().contains("401")
            chats.connectionChanged(if (refused) State.AUTH_REQUIRED else State.OFFLINE)
            if (refused) requestSync()
        }
    })
    socket.start()
    // The socket lives until collectLatest cancels this block, on a new token or when watching
    // ends; finally always closes it.
    try {
        awaitCancellation()
    } finally {
        socket.close()
    }
}
