/*
 * Posts one status notification announcing an app update, and only after the update passes the
 * URL, checksum, version-format and size checks, is newer than the built-in cutoff, and has not
 * been announced before. show runs those checks, reads the last announced versionCode from private
 * preferences, and returns false without posting if notifications are not permitted. Otherwise it
 * creates the channel and posts a notification whose tap and action both open MainActivity with
 * EXTRA_OPEN_UPDATE. The versionCode is stored only after posting, so any early return leaves that
 * version eligible for a later call. cancel removes the notification by the same fixed ID.
 */
package com.belmeza.messenger.update

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import com.belmeza.messenger.MainActivity
import com.belmeza.messenger.R

object UpdateNotifications {
    const val EXTRA_OPEN_UPDATE = "open_app_update"

    private const val CHANNEL_ID = "app_updates_v1"
    private const val NOTIFICATION_ID = 7301
    private const val PREFERENCES = "native_messenger_updates"
    private const val KEY_NOTIFIED_VERSION_CODE = "notified_version_code"

    /**
     * Requires an https URL on that exact host, a 64-character hex sha256, and a versionName of
     * exactly three numeric parts: "2.10.3" passes, while "2.10" or "2.10.3-beta" fails; an
     * apkSize of zero is accepted.
     */
    fun isTrusted(update: AppUpdate): Boolean {
        val apk = Uri.parse(update.apkUrl)
        return apk.scheme == "https" &&
            apk.host == "downloads.example" &&
            update.sha256.matches(Regex("[0-9a-fA-F]{64}")) &&
            update.versionName.matches(Regex("[0-9]+(?:\\.[0-9]+){2}")) &&
            update.apkSize >= 0
    }

    fun show(
        context: Context,
        update: AppUpdate,
        required: Boolean,
    ): Boolean {
        // Only versions newer than the installed build (96) are announced
        if (!isTrusted(update) || update.versionCode <= 96) return false
        val preferences =
            context.getSharedPreferences(
                PREFERENCES,
                Context.MODE_PRIVATE,
            )
        // The default of -1 means nothing has been announced yet; a matching code returns false,
        // so each version is announced at most once, even across process restarts.
        if (preferences.getInt(
                KEY_NOTIFIED_VERSION_CODE,
                -1,
            ) == update.versionCode
        ) {
            return false
        }
        // From API 33 the runtime grant is required; returning here records nothing, so the same
        // version can still be announced once the user grants it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }

        val manager = context.getSystemService(NotificationManager::class.java) ?: return false
        val channel =
            NotificationChannel(
                CHANNEL_ID,
                "Обновления приложения",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = "Новые версии Native Messenger"
                setShowBadge(true)
            }
        // This runs on every call; recreating a channel that already exists keeps the importance
        // the user has chosen.
        manager.createNotificationChannel(channel)

        val intent =
            Intent(context, MainActivity::class.java).apply {
                putExtra(EXTRA_OPEN_UPDATE, true)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras, instead of adding a new one each time.
        val pendingIntent =
            PendingIntent.getActivity(
                context,
                NOTIFICATION_ID,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        // Only the first release note is shown; an empty list falls back to the default text.
        val body =
            update.releaseNotes.firstOrNull()
                ?: "Нажмите, чтобы загрузить и установить новую версию"
        // A required update stays ongoing and is not dismissed on tap, so it remains until cancel
        // is called.
        val notification =
            NotificationCompat
                .Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_update)
                .setContentTitle("Доступен Native Messenger ${update.versionName}")
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(pendingIntent)
                .addAction(R.drawable.ic_update, "Обновить", pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setAutoCancel(!required)
                .setOnlyAlertOnce(true)
                .setOngoing(required)
                .build()
        manager.notify(NOTIFICATION_ID, notification)
        // commit = true writes synchronously, so the record is saved before true is returned.
        preferences.edit(commit = true) { putInt(KEY_NOTIFIED_VERSION_CODE, update.versionCode) }
        return true
    }

    /**
     * This also removes an ongoing notification but keeps the stored versionCode, so the same
     * version is not posted again.
     */
    fun cancel(context: Context) {
        context
            .getSystemService(NotificationManager::class.java)
            ?.cancel(NOTIFICATION_ID)
    }
}
