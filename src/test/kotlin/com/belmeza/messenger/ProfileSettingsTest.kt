/*
 * Runs profile and settings flows from a fresh sign-up, driving the Compose screens with
 * ComposeFinder. Results are checked in the stored session, AppPreferences, the latest toast, the
 * started intents and drawn pixels. The sign-out test covers two paths: the server removing the
 * device, and a local-only sign-out when that call fails.
 */
package com.belmeza.messenger

import android.content.Intent
import com.belmeza.messenger.ComposeFinder.clickText
import com.belmeza.messenger.ComposeFinder.texts
import com.belmeza.messenger.ComposeFinder.waitForText
import com.belmeza.messenger.TestApp.app
import com.belmeza.messenger.TestApp.text
import com.belmeza.messenger.data.AppPreferences
import com.belmeza.messenger.data.SessionStore
import com.belmeza.messenger.ui.settings.SettingsLocale
import android.app.AlertDialog
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(AppHostRunner::class)
class ProfileSettingsTest {
    /**
     * Fetched on each use, since the latest alert dialog changes as the flow moves on.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    @Test
    fun profileEditsTheNameRefusingAnEmptyOneAndOpensDevices() {
        TestApp.signUp("Bob")
        clickText(text(R.string.profile))
        assertTrue("Bob" in texts())
        clickText(text(R.string.edit_profile))
        val input = ViewFinder.lastField()
        // A whitespace-only name makes the positive button show the save error toast, and the
        // dialog stays open.
        input.setText("  ")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(text(R.string.profile_save_error), ShadowToast.getTextOfLatestToast())
        assertTrue(dialog().isShowing)
        input.setText("Carol")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ComposeFinder.idle()
        // The saved name is checked both in the stored session and on screen.
        assertEquals("Carol", SessionStore(SecureStore(app)).load()!!.displayName)
        assertTrue("Carol" in texts())

        clickText(text(R.string.account_devices))
        // The device list has loaded once any shown text contains the current-device label.
        ComposeFinder.waitFor("the device list") { ViewFinder.shownTexts().any { text(R.string.current_device) in it } }
    }

    @Test
    fun signOutRemovesTheDeviceOrSignsOutLocallyWhenThatFails() {
        TestApp.signUp("Bob")
        clickText(text(R.string.profile))
        clickText(text(R.string.settings_sign_out))
        // The first sign-out reaches the server: the complete toast shows and the stored session
        // is cleared.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForText(text(R.string.welcome_title))
        assertEquals(text(R.string.logout_complete), ShadowToast.getTextOfLatestToast())
        assertEquals(null, SessionStore(SecureStore(app)).load())

        val activity = TestApp.restart()
        ComposeFinder.clickText(text(R.string.continue_action))
        TestApp.activate("Dan", "invite-Dan")
        waitForText(text(R.string.contacts))
        val session = SessionStore(SecureStore(app)).load()!!
        // The device is removed natively first, so the second sign-out's server call fails. The
        // app then signs out locally only and shows that toast.
        NativeBridge.removeCurrentAccountDevice(activity.databasePath, session.accessToken, session.deviceId, session.pickleKey)
        clickText(text(R.string.profile))
        clickText(text(R.string.settings_sign_out))
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForText(text(R.string.welcome_title))
        assertEquals(text(R.string.logout_local_only), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun settingsHubShowsTheVersionAndOpensItsPagesAndTheWebsite() {
        val activity = TestApp.signUp()
        clickText(text(R.string.settings))
        // The texts list is passed as the failure message so a missing version string can be seen.
        assertTrue(texts().toString(), texts().any { "0.7.84" in it })
        // Each pair is a hub row and the page title it should open. A page counts as open when its
        // title shows and the hub's contacts label is gone. Back must bring the hub back before
        // the next row.
        for ((row, title) in listOf(
            R.string.settings_notifications_and_sounds to R.string.settings_notifications_and_sounds,
            R.string.privacy_and_security to R.string.privacy_and_security,
            R.string.storage_and_data to R.string.storage_and_data,
            R.string.diagnostics_title to R.string.diagnostics_title,
        )) {
            clickText(text(row))
            ComposeFinder.waitFor("the page ${text(title)}") { text(title) in texts() && text(R.string.contacts) !in texts() }
            ComposeFinder.clickDescription(text(R.string.back))
            ComposeFinder.waitFor("the settings hub") { text(R.string.contacts) in texts() }
        }
        clickText(text(R.string.about))
        // About opens the website as a VIEW intent, not as a screen inside the app.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
    }

    @Test
    fun languageAndBrowserChoicesAreKept() {
        TestApp.signUp()
        clickText(text(R.string.settings))
        clickText(text(R.string.batch_language))
        // The chosen language is stored as its tag, here en, and the chooser option is stored
        // under its own key.
        clickText("English")
        assertEquals("en", SettingsLocale.selected(app))
        clickText(text(R.string.batch_browser))
        clickText(text(R.string.batch_browser_chooser))
        assertEquals("chooser", AppPreferences(app).browserPackage())
    }

    @Test
    fun themeFollowsTheStoredMode() {
        // The dark mode is stored before start. A pixel near the bottom-right corner of the drawn
        // window must then be the dark palette's panel color.
        SessionStore(SecureStore(app)).saveThemeMode("dark")
        val activity = TestApp.start()
        val view = activity.window.decorView
        val bitmap = android.graphics.Bitmap.createBitmap(view.width, view.height, android.graphics.Bitmap.Config.ARGB_8888)
        view.draw(android.graphics.Canvas(bitmap))
        assertEquals(com.belmeza.messenger.ui.theme.PulsePalette.dark.panel, bitmap.getPixel(view.width - 2, view.height - 2))
    }
}
