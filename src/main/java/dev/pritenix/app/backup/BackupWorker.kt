/*
 * Runs the daily backup in the background through WorkManager. schedule enqueues one unique
 * periodic request. Each run reads the current settings, exports into the stored folder with the
 * same exporter the Settings screen uses, and maps the exporter's Result onto a worker Result.
 */
package dev.pritenix.app.backup

import android.content.Context
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import dev.pritenix.app.TrkrApp
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first

/** Exports a backup into the chosen folder once a day. */
class BackupWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext as TrkrApp
        // With no folder chosen there is nothing to do, and the run still counts as done.
        val folder = app.settings.flow.first().backupFolder ?: return Result.success()
        return BackupExporter.export(app, Uri.parse(folder), app.entries)
            .fold(onSuccess = { Result.success() }, onFailure = { Result.failure() })
    }

    companion object {
        const val UNIQUE_WORK_NAME = "daily_backup"

        /** KEEP leaves an already scheduled backup on its own timetable at every app start. */
        fun schedule(context: Context) {
            // One day is the repeat interval, and WorkManager may run each period's work at any
            // time within that period.
            val request = PeriodicWorkRequest.Builder(BackupWorker::class.java, 1, TimeUnit.DAYS).build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }
    }
}
