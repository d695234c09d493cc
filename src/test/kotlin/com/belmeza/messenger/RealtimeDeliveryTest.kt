/*
 * Tests realtime delivery from the app's start. The first test has a peer send after the app is
 * up, and the message must appear with no refresh or offline error. The second test stores a
 * per-peer mute before start, then checks that only the other chat posts a notification, exactly
 * once. It also checks that the native pending queue is empty afterwards and that tapping the
 * notification opens that chat.
 */
package com.belmeza.messenger

import android.app.NotificationManager
import android.content.Context
import com.belmeza.messenger.Accounts.Peer
import com.belmeza.messenger.Accounts.signIn
import com.belmeza.messenger.Accounts.start
import com.belmeza.messenger.ViewFinder.find
import com.belmeza.messenger.ViewFinder.waitFor
import com.belmeza.messenger.ui.settings.NotificationCategoryStore
import com.belmeza.messenger.ui.settings.NotificationMode
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Issue 12's jobs, from the app's start: messages pushed through the realtime socket, and their notifications. */
@RunWith(AppHostRunner::class)
class RealtimeDeliveryTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read during a wait sees the notifications posted so far.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Test
    fun peersMessageArrivesThroughTheSocketWithoutARefresh() {
        val me = signIn()
        val ann = Peer("Ann")
        val chat = ann.direct(me)
        ann.send(chat, "first")
        start()
        waitFor("first")

        ann.send(chat, "second")
        waitFor("second")
        // No offline error means the message arrived over a live connection rather than after a
        // failure.
        assertNull(find(app.getString(R.string.offline_error)))
    }

    @Test
    fun mutedChatPostsNoNotificationAnotherChatsDoesEachFinishedOnce() {
        val me = signIn()
        val ann = Peer("Ann")
        val muted = ann.direct(me)
        ann.send(muted, "hello from ann")
        val carl = Peer("Carl")
        val other = carl.direct(me)
        // The mute is stored before start, so even the first message from that chat must stay
        // silent.
        NotificationCategoryStore(app, me).savePeer(muted, NotificationMode.MUTE)
        start()
        waitFor("hello from ann")
        // Half a second of idle gives any stray notification time to post before checking for
        // zero.
        ComposeFinder.idle(500)
        assertEquals(0, notifications.size)

        ann.send(muted, "still muted")
        carl.send(other, "from carl")
        waitFor("from carl")
        ComposeFinder.waitFor("carl's notification") { notifications.isNotEmpty() }
        // An extra second lets a duplicate post land; the list must still hold only the one
        // notification.
        ComposeFinder.idle(1_000)
        assertEquals(listOf("Carl" to "from carl"), notifications.map { shadowOf(it).contentTitle.toString() to shadowOf(it).contentText.toString() })
        val db = RuntimeEnvironment.getApplication().filesDir.resolve("client.sqlite3").path
        // After it is shown, nothing is left in the native store's pending notifications for this
        // account.
        assertEquals(0, JSONObject(NativeBridge.pendingNotifications(db, me)).getJSONArray("notifications").length())

        // The notification's saved intent restarts the app, which must open that chat with its
        // composer shown.
        val tap = shadowOf(notifications.single { shadowOf(it).contentTitle == "Carl" }.contentIntent).savedIntent
        TestApp.start(tap)
        ComposeFinder.waitFor("Carl's chat") { ViewFinder.views().any { it.id == R.id.chat_composer && it.isShown } }
        waitFor("from carl")
    }
}
