/*
 * Each test signs up, opens one settings page from the hub, changes one row, and checks both the
 * stored preference and its visible effect.
 */
package com.belmeza.messenger

import android.view.WindowManager
import com.belmeza.messenger.ComposeFinder.clickText
import com.belmeza.messenger.ComposeFinder.texts
import com.belmeza.messenger.TestApp.app
import com.belmeza.messenger.TestApp.text
import com.belmeza.messenger.data.AppPreferences
import com.belmeza.messenger.data.SessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppHostRunner::class)
class SettingsPagesTest {
    private fun openPage(row: Int): MainActivity = TestApp.signUp().also {
        clickText(text(R.string.settings))
        clickText(text(row))
        // The page is taken as open once the hub's contacts label is gone.
        ComposeFinder.waitFor("the page") { text(R.string.contacts) !in texts() }
    }

    @Test
    fun notificationChangeIsStoredForThisDevice() {
        openPage(R.string.settings_notifications_and_sounds)
        val deviceId = SessionStore(SecureStore(app)).load()!!.deviceId
        val before = AppPreferences(app).notifications(deviceId)
        clickText(text(R.string.settings_message_previews))
        // Notification preferences are stored per device id, and the toggle flips previews for
        // this device.
        assertNotEquals(before.previews, AppPreferences(app).notifications(deviceId).previews)
    }

    @Test
    fun blockingScreenshotsProtectsTheWindow() {
        val activity = openPage(R.string.privacy_and_security)
        // Turning off screenshots stores the block and sets FLAG_SECURE on the activity's window.
        clickText(text(R.string.settings_allow_screenshots))
        assertTrue(AppPreferences(app).privacy().blockScreenshots)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
    }

    @Test
    fun storageChangesAreStoredAndEffectsShown() {
        openPage(R.string.storage_and_data)
        val before = AppPreferences(app).data().autoDownloadImages
        clickText(text(R.string.settings_download_thumbnails_automatically))
        assertEquals(!before, AppPreferences(app).data().autoDownloadImages)
        // The effect text shows that the change took hold on the page.
        assertTrue(text(R.string.batch_effect_saving) in texts())
        // The cache's and the gallery's per-chat lists each open from a labelled button.
        assertEquals(2, texts().count { it == text(R.string.cache_peer_exceptions) })
    }
}
