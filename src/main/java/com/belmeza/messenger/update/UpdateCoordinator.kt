/*
 * Runs the in-app update flow for one activity. It fetches a manifest through UpdateRepository,
 * decides whether to post a notification or show a dialog, downloads the APK into a private cache
 * directory, checks its size and SHA-256, and passes it to the system installer through a
 * FileProvider URI. Progress survives process restarts in SharedPreferences: a download path while
 * the .part file is fetched, an install path once it is verified and renamed, plus the expected
 * hash and version code. register clears stale state, the check methods start a lookup, and
 * resumePendingUpdate continues whatever is pending.
 */
package com.belmeza.messenger.update

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider
import androidx.core.content.edit
import androidx.core.net.toUri
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.belmeza.messenger.diagnostics.AppLog
import com.belmeza.messenger.ui.settings.CaptureProtection
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every coroutine here is launched in the activity's lifecycleScope, which dispatches on the main
 * thread, so the plain var flags below are read and written from that thread.
 */
class UpdateCoordinator(private val activity: ComponentActivity) : AutoCloseable {
    private val repository = UpdateRepository()
    private val preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    /**
     * Guards against overlapping checks and is reset in check's finally block.
     */
    private var checking = false
    /**
     * Set when a manual request arrives, including one made during an automatic check already in
     * flight, so that check reports its result with toasts and always shows the dialog.
     */
    private var manualWaiting = false
    /**
     * Holds a dialog that could not be shown because the activity was not resumed.
     */
    private var queuedDialog: AppUpdate? = null
    private var downloadJob: Job? = null
    /**
     * Stops resumePendingUpdate from reopening the installer on every resume once it has been
     * started in this process.
     */
    private var installerLaunchedThisProcess = false
    /**
     * Version the user dismissed with the negative button. It lives only in memory, so a new
     * coordinator instance forgets it.
     */
    private var suppressedOptionalVersionCode: Int? = null
    private var lastAutomaticEntryId = 0L
    /**
     * Starts at -1 so that -1 / 10 is 0 in integer division. The first log line therefore appears
     * at 10%.
     */
    private var lastLoggedProgress = -1

    fun register() {
        // Legacy DownloadManager state is removed before the cache cleanup, so only the
        // private-path keys decide which files are kept.
        migrateLegacyDownloadManagerState()
        cleanupLegacyExternalUpdates()
        cleanupPrivateUpdateCache()
    }

    fun requestAutomaticCheck(entryId: Long) {
        // Entry ids must strictly increase. With last id 5, a request with 5 or 4 is ignored.
        // Since the field starts at 0, ids of 0 or below never trigger a check.
        if (entryId <= lastAutomaticEntryId) return
        lastAutomaticEntryId = entryId
        check(manual = false)
    }

    fun checkManually() = check(manual = true)

    fun resumePendingUpdate() {
        // If the expected version is already installed, the pending state is cleared and nothing
        // else is resumed.
        if (clearPendingIfInstalled()) return
        drainQueuedDialog()

        // A verified APK takes priority over an interrupted download, and this branch always
        // returns.
        preferences.getString(KEY_INSTALL_PATH, null)?.let { path ->
            val file = managedUpdateFile(path) ?: run {
                clearPendingUpdate()
                return
            }
            when {
                // If the installer was already launched or install permission is still missing,
                // nothing happens and the file stays for a later resume.
                file.isFile &&
                    !installerLaunchedThisProcess &&
                    activity.packageManager.canRequestPackageInstalls() -> validateAndInstall(file)
                !file.isFile -> clearPendingUpdate()
            }
            return
        }

        if (downloadJob?.isActive == true) return
        // Only a persisted download path means an interrupted download exists.
        preferences.getString(KEY_DOWNLOAD_PATH, null) ?: return

        activity.lifecycleScope.launch {
            // The manifest is fetched again and the download resumes only if it still offers the
            // same version code and passes the trust check. Otherwise the stale partial file and
            // keys are dropped.
            runCatching { repository.fetch() }
                .onSuccess { latest ->
                    if (latest.versionCode == preferences.getInt(KEY_EXPECTED_VERSION_CODE, -1) &&
                        UpdateNotifications.isTrusted(latest)
                    ) {
                        startDownload(latest)
                    } else {
                        clearPendingUpdate()
                    }
                }
                .onFailure { throwable ->
                    AppLog.warn("update.resume", "Unable to resume update download", throwable)
                }
        }
    }

    private fun check(manual: Boolean) {
        if (checking) {
            // A manual request during a running check is not dropped. It upgrades that check to
            // report its result to the user.
            if (manual) manualWaiting = true
            return
        }
        checking = true
        manualWaiting = manual
        activity.lifecycleScope.launch {
            try {
                val update = repository.fetch()
                // This is read after the fetch suspends, so a manual request made meanwhile is
                // still honoured.
                val presentManual = manualWaiting
                if (!UpdateNotifications.isTrusted(update)) {
                    AppLog.warn("update.manifest", "Update manifest rejected")
                    if (presentManual) toast("Некорректный ответ сервера обновлений")
                    return@launch
                }
                // 96 is the version code of this build
                if (update.versionCode <= 96) {
                    if (presentManual) toast("У вас установлена актуальная версия 0.7.84")
                    return@launch
                }

                val required = 96 < update.minimumSupportedVersionCode
                // Automatic checks always post a notification for a newer trusted build. Manual
                // checks go straight to the dialog.
                if (!presentManual) {
                    UpdateNotifications.show(activity, update, required)
                }
                // An optional update the user postponed is not shown again by automatic checks.
                // Manual checks and required updates always show it.
                val mayPresentNow = presentManual || required ||
                    suppressedOptionalVersionCode != update.versionCode
                if (!mayPresentNow) return@launch
                queueUpdateDialog(update)
            } catch (throwable: Exception) {
                AppLog.warn("update.check", "Update check failed", throwable)
                if (manualWaiting) {
                    toast("Не удалось проверить обновления. Проверьте подключение.")
                }
            } finally {
                // Both flags are cleared on every path, including early returns and failures, so
                // the next check can start.
                manualWaiting = false
                checking = false
            }
        }
    }

    private fun queueUpdateDialog(update: AppUpdate) {
        queuedDialog = update
        drainQueuedDialog()
    }

    private fun drainQueuedDialog() {
        // Below RESUMED the update stays queued. resumePendingUpdate calls this again and shows it
        // then.
        if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
        val update = queuedDialog ?: return
        queuedDialog = null
        showUpdateDialog(update)
    }

    private fun showUpdateDialog(update: AppUpdate) {
        // Required when this build's code is below the manifest's minimum. The dialog then cannot
        // be cancelled and has no postpone button.
        val required = 96 < update.minimumSupportedVersionCode
        val notes = update.releaseNotes.joinToString("\n") { "• $it" }
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Доступна версия ${update.versionName}")
            .setMessage(notes.ifBlank { "Можно загрузить и установить обновление." })
            .setCancelable(!required)
            .setNegativeButton(if (required) null else "Позже") { _, _ ->
                suppressedOptionalVersionCode = update.versionCode
                UpdateNotifications.cancel(activity)
            }
            .setPositiveButton("Обновить") { _, _ ->
                enqueueDownload(update)
            }
            .create()
        // Applies the app's capture-protection handling to the dialog against the activity window.
        CaptureProtection.dialog(dialog, activity.window)
        dialog.show()
    }

    private fun enqueueDownload(update: AppUpdate) {
        UpdateNotifications.cancel(activity)
        // Cancels any earlier download and deletes its files and keys before a new target is
        // written.
        clearPendingUpdate()
        val tempFile = File(updateDirectory(), "NativeMessenger-v${update.versionCode}.apk.part")
        // A synchronous commit makes sure the path and expectations are stored before the download
        // starts, because startDownload reads the path back from preferences.
        preferences.edit(commit = true) {
            putString(KEY_DOWNLOAD_PATH, tempFile.absolutePath)
            putString(KEY_EXPECTED_SHA256, update.sha256.lowercase(Locale.ROOT))
            putInt(KEY_EXPECTED_VERSION_CODE, update.versionCode)
            remove(KEY_INSTALL_PATH)
        }
        startDownload(update)
        toast("Обновление загружается во внутреннюю память приложения")
    }

    private fun startDownload(update: AppUpdate) {
        // A running download is not restarted. The target path always comes from preferences,
        // never from the caller.
        if (downloadJob?.isActive == true) return
        val path = preferences.getString(KEY_DOWNLOAD_PATH, null) ?: return
        // A stored path outside the update directory is treated as corrupt state and cleared.
        val file = managedUpdateFile(path) ?: run {
            clearPendingUpdate()
            return
        }
        lastLoggedProgress = -1
        downloadJob = activity.lifecycleScope.launch {
            try {
                val downloaded = withContext(Dispatchers.IO) {
                    repository.download(update, file) { current, total ->
                        if (total > 0L) {
                            // For example, 5,000,000 of 20,000,000 bytes gives 25. That is logged
                            // if the last logged value was in 10..19, because 2 > 1.
                            val progress = (current * 100L / total).toInt().coerceIn(0, 100)
                            if (progress / 10 > lastLoggedProgress / 10) {
                                lastLoggedProgress = progress
                                AppLog.info("update.download", "Update download: $progress%")
                            }
                        }
                    }
                }
                // An apkSize of 0 or less skips the size check. The hash check still runs.
                if (update.apkSize > 0L && downloaded != update.apkSize) {
                    throw IllegalStateException("Downloaded APK size mismatch: $downloaded/${update.apkSize}")
                }
                val actualHash = withContext(Dispatchers.IO) { calculateSha256(file) }
                if (!actualHash.equals(update.sha256, ignoreCase = true)) {
                    // On a hash mismatch the partial file is deleted, but the download path stays
                    // stored, so a later resume fetches the APK again.
                    file.delete()
                    throw IllegalStateException("Downloaded APK checksum mismatch")
                }
                val finalFile = File(updateDirectory(), "NativeMessenger-v${update.versionCode}.apk")
                // Removes a leftover final file first so renameTo does not fail on an existing
                // target.
                finalFile.delete()
                if (!file.renameTo(finalFile)) throw IllegalStateException("Unable to finalize downloaded APK")
                // The install path is committed before the installer is requested. If permission
                // is missing or the process dies, resumePendingUpdate can still find the verified
                // APK.
                preferences.edit(commit = true) {
                    remove(KEY_DOWNLOAD_PATH)
                    putString(KEY_INSTALL_PATH, finalFile.absolutePath)
                }
                requestInstall(fileUri(finalFile))
            } catch (throwable: Exception) {
                // Any failure, including a size or hash mismatch, leaves the download path in
                // place so resumePendingUpdate can start it again.
                AppLog.warn("update.download", "Update download paused", throwable)
                toast("Загрузка обновления приостановлена и продолжится с этого места")
            }
        }
    }

    private fun validateAndInstall(file: File) {
        // Without a stored hash a cached APK cannot be verified, so the pending state is dropped.
        val expected = preferences.getString(KEY_EXPECTED_SHA256, null) ?: run {
            clearPendingUpdate()
            return
        }
        activity.lifecycleScope.launch {
            try {
                // The file is hashed again because it sat in the cache between sessions before
                // being installed.
                val actual = withContext(Dispatchers.IO) { calculateSha256(file) }
                if (!actual.equals(expected, ignoreCase = true)) {
                    clearPendingUpdate()
                    toast("Обновление отклонено: контрольная сумма не совпала")
                    return@launch
                }
                requestInstall(fileUri(file))
            } catch (throwable: Exception) {
                AppLog.warn("update.verify", "Pending update validation failed", throwable)
                clearPendingUpdate()
                toast("Не удалось проверить загруженное обновление")
            }
        }
    }

    private fun calculateSha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(128 * 1024)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        // Gives 64 lowercase hex characters, two per digest byte. Callers compare without regard
        // to case.
        return digest.digest().joinToString(separator = "") { "%02x".format(it) }
    }

    private fun fileUri(file: File): Uri =
        FileProvider.getUriForFile(activity, "${activity.packageName}.updates", file)

    private fun requestInstall(uri: Uri) {
        // Without permission the user is sent to the unknown-sources screen. The install path
        // stays stored, so resumePendingUpdate installs once permission is granted.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, "package:${activity.packageName}".toUri()))
            toast("Разрешите установку обновлений из Native Messenger")
            return
        }
        launchInstaller(uri)
    }

    private fun launchInstaller(uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, APK_MIME_TYPE)
            // The URI is also put in ClipData so the read-permission grant flag applies to it when
            // the intent is started.
            clipData = ClipData.newRawUri("Native Messenger update", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {
            activity.startActivity(intent)
            // Set only after startActivity returns without throwing.
            installerLaunchedThisProcess = true
        } catch (e: ActivityNotFoundException) {
            AppLog.warn("update.install", "System installer unavailable")
            toast("Не удалось открыть системный установщик")
        } catch (throwable: SecurityException) {
            AppLog.warn("update.install", "System installer denied APK access", throwable)
            toast("Системный установщик запретил доступ к APK")
        }
    }

    /**
     * mkdirs runs on every call, so callers can assume the directory exists.
     */
    private fun updateDirectory(): File = File(activity.cacheDir, UPDATE_DIRECTORY).apply { mkdirs() }

    /**
     * Accepts only direct children of the update directory after canonical resolution, so "..",
     * symlinks or foreign paths from preferences return null. An IOException while resolving also
     * returns null.
     */
    private fun managedUpdateFile(path: String): File? = runCatching {
        val directory = updateDirectory().canonicalFile
        val file = File(path).canonicalFile
        file.takeIf { it.parentFile == directory }
    }.getOrNull()

    private fun cleanupPrivateUpdateCache() {
        val expectedVersion = preferences.getInt(KEY_EXPECTED_VERSION_CODE, -1)
        val keepPaths = setOfNotNull(
            preferences.getString(KEY_DOWNLOAD_PATH, null),
            preferences.getString(KEY_INSTALL_PATH, null)
        ).mapNotNull { managedUpdateFile(it)?.canonicalPath }.toSet()

        // Deletes every entry unless a pending update newer than this build is recorded and the
        // entry is its download or install file. For example, with expected version 90 every entry
        // is removed.
        updateDirectory().listFiles()?.forEach { file ->
            val shouldKeep = expectedVersion > 96 &&
                file.canonicalPath in keepPaths
            if (!shouldKeep) file.delete()
        }
    }

    private fun cleanupLegacyExternalUpdates() {
        // The directory is null when external storage is unavailable, and then nothing is deleted.
        activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?.listFiles { file ->
                file.isFile && file.name.startsWith("NativeMessenger-android-") &&
                    file.extension == "apk"
            }
            ?.forEach { it.delete() }
    }

    private fun migrateLegacyDownloadManagerState() {
        val legacyId = preferences.getLong(KEY_LEGACY_DOWNLOAD_ID, -1L)
        // Failures removing the old DownloadManager entry are swallowed. The legacy keys are
        // removed in every case.
        if (legacyId > 0L) {
            runCatching {
                activity.getSystemService(DownloadManager::class.java)?.remove(legacyId)
            }
        }
        preferences.edit(commit = true) {
            remove(KEY_LEGACY_DOWNLOAD_ID)
            remove(KEY_LEGACY_INSTALL_URI)
        }
    }

    private fun clearPendingUpdate() {
        // The job is cancelled first so it does not keep writing to a file that is deleted next.
        downloadJob?.cancel()
        downloadJob = null
        listOf(KEY_DOWNLOAD_PATH, KEY_INSTALL_PATH)
            .mapNotNull { preferences.getString(it, null) }
            .forEach { path -> managedUpdateFile(path)?.let { runCatching { it.delete() } } }
        preferences.edit(commit = true) {
            remove(KEY_DOWNLOAD_PATH)
            remove(KEY_INSTALL_PATH)
            remove(KEY_EXPECTED_SHA256)
            remove(KEY_EXPECTED_VERSION_CODE)
        }
        // Runs with the expected version already removed, so the whole update directory is
        // emptied.
        cleanupPrivateUpdateCache()
    }

    private fun clearPendingIfInstalled(): Boolean {
        val expectedVersion = preferences.getInt(KEY_EXPECTED_VERSION_CODE, -1)
        // Returns true only for a recorded expected version from 1 to 96, that is, one already at
        // or below this build.
        if (expectedVersion <= 0 || 96 < expectedVersion) return false
        clearPendingUpdate()
        UpdateNotifications.cancel(activity)
        return true
    }

    private fun toast(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }

    override fun close() {
        // Only the download job is cancelled here. Check and verification coroutines end with the
        // activity's lifecycleScope.
        downloadJob?.cancel()
        repository.close()
    }

    private companion object {
        const val PREFERENCES = "native_messenger_updates"
        const val UPDATE_DIRECTORY = "app-updates"
        const val KEY_DOWNLOAD_PATH = "private_download_path"
        const val KEY_INSTALL_PATH = "private_install_path"
        const val KEY_EXPECTED_SHA256 = "expected_sha256"
        const val KEY_EXPECTED_VERSION_CODE = "expected_version_code"
        /**
         * Both legacy keys are only read and removed, during migration.
         */
        const val KEY_LEGACY_DOWNLOAD_ID = "download_id"
        const val KEY_LEGACY_INSTALL_URI = "install_uri"
        const val APK_MIME_TYPE = "application/vnd.android.package-archive"
    }
}
