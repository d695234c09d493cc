/*
 * Covers app updates against the loopback server that Updates.publish fills with an APK and an
 * android-update.json manifest. It checks the manual check from settings, the automatic check on
 * start and on return, the background worker's notification and its tap, the hash check before
 * install, range resume in UpdateRepository, and UpdateNotifications.isTrusted. The update dialog
 * is a View found through ViewFinder; toasts and screens go through ComposeFinder. After each test
 * the manifest is deleted.
 */
package com.belmeza.messenger

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.belmeza.messenger.ComposeFinder.clickText
import com.belmeza.messenger.ComposeFinder.waitFor
import com.belmeza.messenger.ComposeFinder.waitForToast
import com.belmeza.messenger.TestApp.app
import com.belmeza.messenger.TestApp.text
import com.belmeza.messenger.update.AppUpdate
import com.belmeza.messenger.update.UpdateCheckWorker
import com.belmeza.messenger.update.UpdateEntryGate
import com.belmeza.messenger.update.UpdateNotifications
import com.belmeza.messenger.update.UpdateRepository
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AppHostRunner::class)
class UpdateTest {
    /** The other tests' starts find no update. */
    @After
    fun withdraw() {
        // Only the manifest is removed; published APKs stay in the server root.
        File(UpdateServer.root, "android-update.json").delete()
    }


    /**
     * The dialog's title carries the version name.
     */
    private fun waitForDialog(versionName: String) = ViewFinder.waitFor("Доступна версия $versionName")

    @Test
    fun manualCheckFromSettingsFindsANewerVersion() {
        // With version 96 published, the manual check reports the installed version as current.
        Updates.publish(96, "0.7.84")
        TestApp.signUp()
        clickText(text(R.string.settings))
        clickText(text(R.string.updates))
        waitForToast("У вас установлена актуальная версия 0.7.84")
        // A plain-http APK link makes the manifest count as an invalid server response.
        Updates.publish(97, "0.7.85", apkUrl = "http://downloads.example/messenger-97.apk")
        clickText(text(R.string.updates))
        waitForToast("Некорректный ответ сервера обновлений")
        // A body that is not JSON is reported as a failed check, with different text from the
        // invalid case.
        Updates.publish(97, "0.7.85", manifest = "<html>not found</html>")
        clickText(text(R.string.updates))
        waitForToast("Не удалось проверить обновления. Проверьте подключение.")
        Updates.publish(97, "0.7.85")
        clickText(text(R.string.updates))
        waitForDialog("0.7.85")
        // The release notes ["Faster sync", "Fixes"] are shown as bullet lines joined by a
        // newline.
        assertTrue(ViewFinder.shownTexts().toString(), "• Faster sync\n• Fixes" in ViewFinder.shownTexts())
    }

    @Test
    fun automaticCheckOnFirstStartAndAfterFifteenMinutesAway() {
        var now = 1_000_000L
        UpdateEntryGate::class.java.getDeclaredField("clock").apply { isAccessible = true }
            .set((app as MessengerApplication).updateEntryGate, { now })
        Updates.publish(97, "0.7.85")
        TestApp.start()
        waitForDialog("0.7.85")
        // Dismisses the dialog with its later button.
        ViewFinder.click("Позже")
        Updates.publish(98, "0.7.86")
        TestApp.leave()
        // 14 minutes away is too short, so no check runs when the app comes back.
        now += 14 * 60_000L
        TestApp.comeBack()
        Thread.sleep(500)
        // The sleep and the idle give any check that did start time to show its dialog before
        // absence is asserted.
        ComposeFinder.idle(1_000)
        assertTrue(ViewFinder.find("Доступна версия 0.7.86") == null)
        TestApp.leave()
        // This absence lasts 15 minutes, and coming back now shows the dialog for 0.7.86.
        now += 15 * 60_000L
        TestApp.comeBack()
        waitForDialog("0.7.86")
    }

    @Test
    fun backgroundCheckNotifiesOnceAndItsTapOpensTheUpdate() {
        Updates.publish(97, "0.7.85")
        // Notifications are posted only with this permission granted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun runWorker() {
            val request = OneTimeWorkRequestBuilder<UpdateCheckWorker>().build()
            WorkManager.getInstance(app).enqueue(request)
            // Runs one UpdateCheckWorker and waits until WorkManager reports it succeeded.
            waitFor("the worker") { WorkManager.getInstance(app).getWorkInfoById(request.id).get()?.state == WorkInfo.State.SUCCEEDED }
        }
        runWorker()
        val notification = notifications.allNotifications.single()
        assertEquals("Доступен Native Messenger 0.7.85", notification.extras.getString(Notification.EXTRA_TITLE))
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        runWorker()
        // After the shade is cleared, a second run for the same version posts nothing again.
        assertTrue(notifications.allNotifications.isEmpty())

        TestApp.start()
        waitForDialog("0.7.85")
        ViewFinder.click("Позже")
        // The tap's saved intent goes to the running activity as a new intent and reopens the
        // dialog that was dismissed.
        TestApp.deliver(shadowOf(notification.contentIntent).savedIntent)
        waitForDialog("0.7.85")
    }

    @Test
    fun downloadWithAWrongHashIsRefusedAndARightOneReachesTheInstaller() {
        // The APK served is not the one whose hash the manifest gives.
        Updates.publish(97, "0.7.85")
        // Changing the first byte makes the served APK's SHA-256 differ from the manifest's.
        File(UpdateServer.root, "messenger-97.apk").writeBytes(Updates.apk.copyOf().also { it[0] = (it[0] + 1).toByte() })
        val activity = TestApp.start()
        waitForDialog("0.7.85")
        ViewFinder.click("Обновить")
        waitForToast("Загрузка обновления приостановлена и продолжится с этого места")
        val updates = File(app.cacheDir, "app-updates")
        // The APK that failed the hash check is not kept in the update cache.
        assertEquals(emptyList<String>(), updates.list()!!.toList())

        // The right APK: back in the app, the pending download starts again from zero.
        Updates.publish(97, "0.7.85")
        TestApp.leave()
        TestApp.comeBack()
        waitFor("the install permission screen") { shadowOf(activity).peekNextStartedActivity() != null }
        // The app cannot install packages yet, so it opens the unknown-sources settings screen,
        // with the verified APK already saved.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        assertEquals(listOf("NativeMessenger-v97.apk"), updates.list()!!.toList())

        // Allowed to install in the settings, back in the app the verified APK goes to the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        TestApp.leave()
        TestApp.comeBack()
        waitFor("the installer") { shadowOf(activity).peekNextStartedActivity() != null }
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        // The installer gets the cached APK through the app's content authority, typed as an APK
        // and with read permission granted.
        assertEquals("content://com.belmeza.messenger.updates/app_updates/NativeMessenger-v97.apk", installer.data.toString())
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun repositoryResumesOn206AndFinishesOn416() = runBlocking {
        Updates.publish(97, "0.7.85")
        val size = Updates.apk.size.toLong()
        val update = AppUpdate(97, "0.7.85", apkUrl = Updates.apkUrl(97), sha256 = Updates.sha256, apkSize = size, releaseNotes = listOf("Faster sync", "Fixes"))
        // A partial file that holds the first 1,000 bytes of the APK.
        val file = File(app.cacheDir, "resume.part").apply { writeBytes(Updates.apk.copyOf(1_000)) }
        UpdateRepository().use { repository ->
            assertEquals(update, repository.fetch())
            val progress = mutableListOf<Long>()
            assertEquals(size, repository.download(update, file) { current, total -> progress += current; assertEquals(size, total) })
            // The first progress value is above 1,000, so the download carried on from the partial
            // file instead of starting over.
            assertTrue(progress.toString(), progress.first() > 1_000 && progress.last() == size)
            assertArrayEquals(Updates.apk, file.readBytes())
            // The file is already complete: the range request gets 416, the download returns the
            // known size and never reports progress.
            assertEquals(size, repository.download(update, file) { _, _ -> error("nothing is left to download") })
            assertArrayEquals(Updates.apk, file.readBytes())
            val unknownSize = update.copy(apkSize = 0)
            // With apkSize 0, the same 416 makes the download fail with a message naming 416.
            assertTrue(runCatching { repository.download(unknownSize, file) { _, _ -> } }.exceptionOrNull()?.message.orEmpty().contains("416"))
        }
    }

    @Test
    fun onlyHttpsApksOnTheUpdateHostWithAFullHashAreTrusted() {
        // A 64-character hex hash in mixed case, over https on downloads.example, is accepted.
        val good = AppUpdate(97, "0.7.85", apkUrl = "https://downloads.example/a.apk", sha256 = "aB".repeat(32))
        assertTrue(UpdateNotifications.isTrusted(good))
        // Rejected: the http scheme, a host that only begins with downloads.example, 63 hex
        // characters, non-hex characters, a two-part version name and a negative size.
        for (bad in listOf(
            good.copy(apkUrl = "http://downloads.example/a.apk"), good.copy(apkUrl = "https://downloads.example.net/a.apk"),
            good.copy(sha256 = "a".repeat(63)), good.copy(sha256 = "g".repeat(64)), good.copy(versionName = "0.7"), good.copy(apkSize = -1),
        )) assertFalse(bad.toString(), UpdateNotifications.isTrusted(bad))
    }
}
