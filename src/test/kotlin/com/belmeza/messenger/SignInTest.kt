/*
 * Drives sign-in through the app's own screens: activating a new account with a name and an
 * invite, linking this device to an account that already exists, and refreshing the session's
 * tokens. Each test starts MainActivity through TestApp and works the Compose screens with
 * ComposeFinder. It then reads the saved session back through SessionStore over SecureStore, the
 * same store the app writes.
 */
package com.belmeza.messenger

import android.database.sqlite.SQLiteDatabase
import com.belmeza.messenger.ComposeFinder.clickText
import com.belmeza.messenger.ComposeFinder.texts
import com.belmeza.messenger.ComposeFinder.typeInto
import com.belmeza.messenger.ComposeFinder.waitForText
import com.belmeza.messenger.data.ApiResponseParser
import com.belmeza.messenger.data.SessionStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppHostRunner::class)
class SignInTest {
    /**
     * Strings come from resources, so the assertions match whatever the screens render in the
     * test's locale.
     */
    private val app = TestApp.app
    private fun text(id: Int) = TestApp.text(id)
    private fun start() = TestApp.start()

    @Test
    fun activatesNewAccountAndOpensMainScreenAgainAfterRestart() {
        start()
        clickText(text(R.string.continue_action))
        // Types the name and the invite into their fields and presses sign in; the main screen
        // appears only after the activation call returns.
        TestApp.activate("Bob", "invite-1")
        waitForText(text(R.string.contacts))
        assertTrue(texts().containsAll(listOf(text(R.string.chats), text(R.string.settings), text(R.string.profile))))
        // The session was saved with the name that was typed, not just shown on screen.
        assertEquals("Bob", SessionStore(SecureStore(app)).load()?.displayName)

        // Closes the activity and starts a new one; the saved session must lead straight to the
        // main screen and not to the welcome screen.
        TestApp.restart()
        // Passing the list of texts as the message shows every visible text if this fails.
        assertTrue(texts().toString(), text(R.string.contacts) in texts() && text(R.string.welcome_title) !in texts())
    }

    @Test
    fun activationRefusesEmptyFieldsAndUsedInvite() {
        // Ann's account exists before the app starts; her invite, typed below, must be refused.
        Accounts.Peer("Ann")
        start()
        clickText(text(R.string.continue_action))
        clickText(text(R.string.sign_in))
        // With both fields empty, the screen asks for both.
        assertTrue(text(R.string.activation_required_fields) in texts())
        typeInto(text(R.string.your_name), "Bob")
        clickText(text(R.string.sign_in))
        // A name alone is not enough: the missing invite is reported on its own.
        assertTrue(text(R.string.auth_invite_required) in texts())

        typeInto(text(R.string.access_token), "invite-Ann")
        clickText(text(R.string.sign_in))
        // The refusal text starts with the failure string and may carry more after it, so only the
        // prefix is matched.
        ComposeFinder.waitFor("the refusal") { texts().any { it.startsWith(text(R.string.activation_failed)) } }
        // After the refusal, the typed name and invite are still in their fields.
        assertTrue(texts().containsAll(listOf("Bob", "invite-Ann")))
    }

    @Test
    fun linksThisDeviceToAnExistingAccount() {
        val source = Accounts.Peer("Ann")
        start()
        Accounts.linkThroughUi(source)
        val session = SessionStore(SecureStore(app)).load()!!
        assertEquals("Ann", session.displayName)
        // The linked device shares the account's name but gets its own device id.
        assertNotEquals(source.device, session.deviceId)
    }

    @Test
    fun linkEndsWhenCodesDoNotMatch() {
        // The link is started on Ann's side before the app starts; its JSON holds the manual code
        // typed below.
        val link = Accounts.Peer("Ann").beginLink()
        start()
        clickText(text(R.string.link_existing_account))
        clickText(text(R.string.link_existing_ready))
        // Each missing field is reported in turn: first the device name, then the code.
        assertTrue(text(R.string.auth_name_required) in texts())
        typeInto(text(R.string.device_name), "Tablet")
        clickText(text(R.string.link_existing_ready))
        assertTrue(text(R.string.auth_code_required) in texts())
        typeInto(text(R.string.device_link_code), link.getString("manual_code"))
        clickText(text(R.string.link_existing_ready))
        waitForText(text(R.string.codes_do_not_match))
        // Confirming that the codes differ ends the link, and the screen moves to its terminal
        // state.
        clickText(text(R.string.codes_do_not_match))
        waitForText(text(R.string.device_link_terminal))
    }

    @Test
    fun sessionIsRefreshedWhenDueAndOnceAfterTheCoreReportsItExpired() {
        val activity = start()
        // A linked device's session carries a refresh token.
        Accounts.linkThroughUi(Accounts.Peer("Ann"))
        val store = SessionStore(SecureStore(app))
        val linked = store.load()!!
        // Each call goes through withFreshSession, which hands the block the current session's
        // token and device id; requireSuccess turns a failed reply into an error.
        val devices = { activity.withFreshSession { ApiResponseParser.requireSuccess(NativeBridge.listAccountDevices(activity.databasePath, it.accessToken, it.deviceId)) } }

        // Due: expiring within two minutes.
        store.save(linked.copy(accessExpiresAt = "2000-01-01T00:00:00Z"))
        // Because the stored expiry is in the past, the session counts as due, so it is refreshed
        // before the call and the access token changes.
        assertTrue(devices().getBoolean("ok"))
        val refreshed = store.load()!!
        assertNotEquals(linked.accessToken, refreshed.accessToken)

        // Not due by the stored expiry, but expired on the server.
        SQLiteDatabase.openDatabase(File(app.filesDir, "messenger-server.sqlite3").path, null, SQLiteDatabase.OPEN_READWRITE).use {
            // Sets the expiry to zero in the server's own database file, so the server rejects
            // this token while the stored expiry still shows it as valid.
            it.execSQL("UPDATE sessions SET access_expires_at = 0 WHERE access_token = ?", arrayOf(refreshed.accessToken))
        }
        assertTrue(devices().getBoolean("ok"))
        // The call still succeeds, with a new token saved: the rejection led to a refresh and a
        // second try.
        assertNotEquals(refreshed.accessToken, store.load()!!.accessToken)
    }
}
