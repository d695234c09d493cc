/*
 * Runs as a background job that fetches the latest release. It shows an update notification when
 * the release is newer than build 96 and passes the trust check, and it cancels that notification
 * when no newer release exists. Errors are logged and the job asks to be retried.
 */
package com.belmeza.messenger.update

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.belmeza.messenger.diagnostics.AppLog

class UpdateCheckWorker(
    appContext: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(appContext, parameters) {
    override suspend fun doWork(): Result {
        val repository = UpdateRepository()
        return try {
            val update = repository.fetch()
            // 96 is the version code of the installed build.
            if (update.versionCode > 96 && UpdateNotifications.isTrusted(update)) {
                // The update is marked required when 96 is below the release's minimum supported
                // code, for example a minimum of 97.
                UpdateNotifications.show(
                    context = applicationContext,
                    update = update,
                    required = 96 < update.minimumSupportedVersionCode,
                )
            } else if (update.versionCode <= 96) {
                UpdateNotifications.cancel(applicationContext)
            }
            Result.success()
        } catch (exception: Exception) {
            AppLog.warn("update.background", "Background update check failed", exception)
            Result.retry()
        } finally {
            repository.close()
        }
    }
}
