/*
 * Registers the reminders notification channel at default importance with a localized name and
 * description, and ReminderWorker posts to it through the REMINDERS id.
 */
package dev.pritenix.app.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.content.ContextCompat
import dev.pritenix.app.R

object NotificationChannels {
    const val REMINDERS = "reminders"

    fun ensure(context: Context) {
        // If the notification service is unavailable, the method returns without creating a
        // channel.
        val nm = ContextCompat.getSystemService(context, NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            REMINDERS,
            context.getString(R.string.reminder_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = context.getString(R.string.reminder_channel_description)
        }
        nm.createNotificationChannel(channel)
    }
}
