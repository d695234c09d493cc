/*
 * UI tests for the account's device list. Each test starts the app, links this app to a peer or
 * signs up, and opens the devices screen. The other device is played by a peer account or by a
 * separate database file driven through NativeBridge. Deactivation is checked in both directions:
 * from this device against the linked phone, and from the phone against this device, which must
 * then drop its session. Linking is checked from the code in the dialog through the security-code
 * comparison, where confirming completes the link and declining cancels it. The helpers read the
 * shown texts and the latest AlertDialog, so they only work once that dialog is up.
 */
package com.belmeza.messenger

import android.app.AlertDialog
import com.belmeza.messenger.ComposeFinder.clickText
import com.belmeza.messenger.ComposeFinder.waitFor
import com.belmeza.messenger.ComposeFinder.waitForText
import com.belmeza.messenger.TestApp.app
import com.belmeza.messenger.TestApp.text
import com.belmeza.messenger.data.SessionStore
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(AppHostRunner::class)
class DevicesTest {
    /**
     * Goes from the profile into the devices screen and waits for the connect-device entry, so
     * later lookups run against a loaded list.
     */
    private fun openDevices() {
        clickText(text(R.string.profile))
        clickText(text(R.string.account_devices))
        ViewFinder.waitFor(text(R.string.connect_device))
    }

    /** The code the link dialog shows for the new device. */
    private fun linkCode(): String {
        // Matches two groups of four upper-case letters or digits joined by a hyphen, such as
        // "AB12-CD34".
        val code = Regex("[A-Z0-9]{4}-[A-Z0-9]{4}")
        // Polls until some shown text holds the code, because the dialog fills in after the click.
        waitFor("the link code") { ViewFinder.shownTexts().any(code::containsMatchIn) }
        // Joins all shown texts and takes the first match; the non-null assertion relies on the
        // wait above having already seen one.
        return code.find(ViewFinder.shownTexts().joinToString())!!.value
    }

    /**
     * Always takes the most recently shown dialog, so it must be called after the wanted dialog
     * has opened.
     */
    private fun dialogButton(which: Int) = (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(which)

    @Test
    fun deactivatesAnotherDeviceAfterTheWarning() {
        // Ann's phone is the account's existing device; linking through the UI makes this app a
        // second device of that account.
        val phone = Accounts.Peer("Ann")
        TestApp.start()
        Accounts.linkThroughUi(phone)
        openDevices()
        // "Phone" is the name the linked device has in the list.
        ViewFinder.waitFor("Phone")
        ViewFinder.click(text(R.string.deactivate_device))
        // The warning must be on screen before the positive button confirms the deactivation.
        assertTrue(text(R.string.deactivate_device_warning) in ViewFinder.shownTexts())
        dialogButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ComposeFinder.waitForToast(text(R.string.device_deactivation_complete))
        ViewFinder.waitGone("Phone")
        // The row marked as the current device stays after the phone's row is gone.
        assertTrue(ViewFinder.shownTexts().any { text(R.string.current_device) in it })
        // The phone's own next sync fails with the revoked error, so the server really dropped it
        // and not just the list.
        assertEquals("device revoked", phone.sync().getString("error"))
    }

    @Test
    fun aDeviceDeactivatedElsewhereReturnsToTheWelcomeScreenOnItsNextSync() {
        val phone = Accounts.Peer("Ann")
        val activity = TestApp.start()
        Accounts.linkThroughUi(phone)
        // This app's own device id, read from the stored session, is the target the phone revokes
        // below.
        val tablet = SessionStore(SecureStore(app)).load()!!.deviceId
        // Neither this device itself nor a device of another account can be deactivated.
        val bob = Accounts.Peer("Bob")
        assertFalse(JSONObject(NativeBridge.revokeAccountDevice(phone.path, phone.token, phone.device, "00", phone.device)).getBoolean("ok"))
        assertFalse(JSONObject(NativeBridge.revokeAccountDevice(phone.path, phone.token, phone.device, "00", bob.device)).getBoolean("ok"))
        // Only this app's device, another device of the same account than the caller, is accepted.
        assertTrue(JSONObject(NativeBridge.revokeAccountDevice(phone.path, phone.token, phone.device, "00", tablet)).getBoolean("ok"))
        // The deactivation is only noticed on a sync, so one is forced here rather than waited
        // for.
        activity.requestSync()
        waitForText(text(R.string.welcome_title))
        // A toast gives the reason for the return to the welcome screen.
        assertEquals(text(R.string.device_deactivated), ShadowToast.getTextOfLatestToast())
        // The stored session is cleared, so a restart would not sign back in.
        assertEquals(null, SessionStore(SecureStore(app)).load())
    }

    @Test
    fun linksANewDeviceThatThenReceivesTheAccountsConversations() {
        // This device itself joined Bob's account as "Tablet".
        val phone = Accounts.Peer("Bob")
        TestApp.start()
        Accounts.linkThroughUi(phone)
        openDevices()
        // Starts the link flow, whose dialog shows the code the new device must enter.
        ViewFinder.click(text(R.string.connect_device))
        val code = linkCode()

        // The new device enters the code and compares the security code on its side.
        val laptopPath = File(app.filesDir, "laptop.sqlite3").path
        val claim = JSONObject(NativeBridge.claimDeviceLink(laptopPath, "00", "Laptop", "android", code))
        assertTrue(claim.toString(), claim.getBoolean("ok"))
        // The laptop's first advance must be accepted; the test then waits for this device to show
        // the security code that the claim returned.
        assertTrue(JSONObject(NativeBridge.advanceTargetDeviceLink(laptopPath, "00", claim.getString("link_id"), true)).getBoolean("ok"))
        val securityCode = claim.getString("security_code")
        waitFor("the security code") { ViewFinder.shownTexts().any { securityCode in it } }
        assertTrue(text(R.string.confirm_device_link) in ViewFinder.shownTexts())
        // Confirming here approves the link, which a toast reports.
        dialogButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ComposeFinder.waitForToast(text(R.string.device_link_approved))
        // A second advance after the approval reports completion and carries the laptop's access
        // token and device id, used for receiving below.
        val laptop = JSONObject(NativeBridge.advanceTargetDeviceLink(laptopPath, "00", claim.getString("link_id"), true))
        assertTrue(laptop.toString(), laptop.getBoolean("completed"))
        ViewFinder.waitFor("Laptop")
        // Linking it renamed no device: this one is still "Tablet".
        val shown = ViewFinder.shownTexts()
        // A device's name is the shown text just before the current-device label; if no label were
        // found, indexOfFirst gives -1 and the index -2 throws.
        assertEquals("Tablet", shown[shown.indexOfFirst { text(R.string.current_device) in it } - 1])

        // A message to the account's first device reaches the linked one too.
        val ann = Accounts.Peer("Ann")
        // Ann writes only to the phone's device, yet the laptop must still receive it through the
        // account.
        ann.send(ann.direct(phone.device), "after the link")
        // The laptop pulls with its own token and device id; its first conversation must be Ann's,
        // with the new message as the last one.
        val received = JSONObject(NativeBridge.receive(laptopPath, laptop.getString("access_token"), laptop.getString("device_id"), "00", 50))
            .getJSONArray("conversations").getJSONObject(0)
        assertEquals("Ann", received.getString("title"))
        assertEquals("after the link", received.getJSONObject("last_message").getString("body"))
    }

    @Test
    fun aLinkEndsWhenTheCodesDoNotMatch() {
        // Here the account is made directly, with no second device linked beforehand.
        TestApp.signUp("Bob")
        openDevices()
        ViewFinder.click(text(R.string.connect_device))
        val code = linkCode()
        val tabletPath = File(app.filesDir, "tablet.sqlite3").path
        val claim = JSONObject(NativeBridge.claimDeviceLink(tabletPath, "00", "Tablet", "android", code))
        waitFor("the security code") { ViewFinder.shownTexts().any { claim.getString("security_code") in it } }
        // The negative button is the answer that the codes differ.
        dialogButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        ComposeFinder.waitForToast(text(R.string.security_codes_mismatch))
        // After the mismatch, the tablet's next advance fails because the link was cancelled on
        // this side.
        val next = JSONObject(NativeBridge.advanceTargetDeviceLink(tabletPath, "00", claim.getString("link_id"), true))
        assertEquals("device link cancelled", next.getString("error"))
    }
}
