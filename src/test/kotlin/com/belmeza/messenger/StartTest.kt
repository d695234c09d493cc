/*
 * Checks a first start and the session store: setup logs, schedules the unique update-check work
 * and shows the welcome screen. A saved session reads back equal, and a value changed outside
 * SecureStore is detected and not returned.
 */
package com.belmeza.messenger

import android.app.Application
import org.robolectric.RuntimeEnvironment
import androidx.work.WorkManager
import com.belmeza.messenger.data.SessionCredentials
import com.belmeza.messenger.data.SessionStore
import com.belmeza.messenger.diagnostics.AppLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AppHostRunner::class)
class StartTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun startShowsWelcomeAfterApplicationSetUp() {
        // setup() runs the activity through create, start and resume, as a launch does.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        ComposeFinder.idle()
        assertNotNull(AppLog.store)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("native-messenger-update-check").get()
        // Exactly one work item is queued under the update check's unique name.
        assertEquals(1, work.size)
        val texts = ComposeFinder.texts()
        for (id in listOf(R.string.welcome_title, R.string.welcome_body, R.string.continue_action, R.string.link_existing_account)) {
            assertTrue(texts.toString(), app.getString(id) in texts)
        }
    }

    @Test
    fun storedSessionIsReadBackAndDamageIsDetected() {
        val credentials = SessionCredentials(
            accessToken = "access", deviceId = "device", pickleKey = SecureStore.randomKeyHex(), displayName = "Ann",
            refreshToken = "refresh", accessExpiresAt = null, refreshExpiresAt = null,
        )
        SessionStore(SecureStore(app)).save(credentials)
        assertEquals(credentials, SessionStore(SecureStore(app)).load())

        // Overwrites the raw preference, bypassing SecureStore; commit writes it synchronously, so
        // the next SecureStore sees it at once.
        app.getSharedPreferences("secure_store", 0).edit().putString("device_id", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA").commit()
        val store = SecureStore(app)
        // The unreadable value yields null from get and an exception from getStrict, and
        // SessionStore.load returns null for the whole session.
        assertNull(store.get("device_id"))
        assertTrue(runCatching { store.getStrict("device_id") }.isFailure)
        assertNull(SessionStore(store).load())
    }
}
