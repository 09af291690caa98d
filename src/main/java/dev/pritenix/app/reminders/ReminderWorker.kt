/*
 * Runs at the scheduled reminder time and posts a notification only when the entries store has
 * nothing for the current local date. It then chains the next day's run through
 * ReminderScheduler.scheduleNext. The notification opens MainActivity and is skipped when
 * permission to post is missing.
 */
package dev.pritenix.app.reminders

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import dev.pritenix.app.MainActivity
import dev.pritenix.app.R
import dev.pritenix.app.TrkrApp
import dev.pritenix.app.notifications.NotificationChannels
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

class ReminderWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext as TrkrApp
        val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
        val entry = app.entries.get(today)
        if (entry == null) showNotification()
        // The next run is scheduled whether or not a notification was shown, so a day that already
        // has an entry still keeps the chain going.
        ReminderScheduler.scheduleNext(applicationContext, app.settings)
        return Result.success()
    }

    private fun showNotification() {
        val ctx = applicationContext
        // POST_NOTIFICATIONS is a runtime permission only from Android 13, and older versions
        // count as granted.
        val granted =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ActivityCompat.checkSelfPermission(
                    ctx,
                    Manifest.permission.POST_NOTIFICATIONS,
                ) == PackageManager.PERMISSION_GRANTED
        if (!granted) return

        val open = Intent(ctx, MainActivity::class.java)
            .apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP }
        // FLAG_IMMUTABLE is required on newer Android versions, and FLAG_UPDATE_CURRENT updates
        // the existing PendingIntent with request code 0 instead of creating another one.
        val pending = PendingIntent.getActivity(
            ctx,
            0,
            open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification: Notification = NotificationCompat.Builder(ctx, NotificationChannels.REMINDERS)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(ctx.getString(R.string.reminder_notification_title))
            .setContentText(ctx.getString(R.string.reminder_notification_text))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        // Because the ID is fixed, a later reminder replaces an earlier one that is still showing
        // rather than adding a second.
        NotificationManagerCompat.from(ctx).notify(NOTIFICATION_ID, notification)
    }

    companion object {
        /**
         * ReminderScheduler uses this same name, so enqueue and cancel act on the same work.
         */
        const val UNIQUE_WORK_NAME = "daily_reminder"
        const val NOTIFICATION_ID = 1001
    }
}
