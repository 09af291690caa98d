/*
 * Turns the reminder settings into a single pending WorkManager request for ReminderWorker. apply
 * enqueues or cancels based on the latest settings, and the worker calls scheduleNext after each
 * run to chain the next day's request. Both take one snapshot of the settings flow, and enqueue
 * gets its start delay from msUntilNext.
 */
package dev.pritenix.app.reminders

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import dev.pritenix.app.settings.AppSettings
import dev.pritenix.app.settings.SettingsRepository
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atDate
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/**
 * Schedules the daily reminder via a self-rescheduling one-shot [OneTimeWorkRequest].
 */
object ReminderScheduler {

    /** Enqueue or cancel based on current settings. */
    suspend fun apply(context: Context, settings: SettingsRepository) {
        val s = settings.flow.first()
        if (s.reminderEnabled) enqueue(context, s) else cancel(context)
    }

    /** Called after the reminder worker runs to enqueue the next day. */
    suspend fun scheduleNext(context: Context, settings: SettingsRepository) {
        val s = settings.flow.first()
        // Unlike apply, this never cancels, so when reminders are off the chain simply stops
        // because no new request is enqueued.
        if (s.reminderEnabled) enqueue(context, s)
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(ReminderWorker.UNIQUE_WORK_NAME)
    }

    private fun enqueue(context: Context, settings: AppSettings) {
        val delayMs = msUntilNext(settings.reminderHour, settings.reminderMinute)
        val request = OneTimeWorkRequest.Builder(ReminderWorker::class.java)
            .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
            .build()
        // REPLACE under the shared unique name keeps at most one pending reminder, so repeated
        // calls to apply do not stack requests.
        WorkManager.getInstance(context).enqueueUniqueWork(
            ReminderWorker.UNIQUE_WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            request,
        )
    }

    /** Milliseconds until the next occurrence of the reminder time in the local zone. */
    internal fun msUntilNext(
        hour: Int,
        minute: Int,
        now: Instant = Clock.System.now(),
    ): Long {
        val zone = TimeZone.currentSystemDefault()
        val nowLocal = now.toLocalDateTime(zone)
        var target = LocalTime(hour, minute).atDate(nowLocal.date)
        // A target equal to now also counts as passed, so a run at exactly the reminder time moves
        // to tomorrow. For example, at 21:00 with a 20:30 reminder, tomorrow's 20:30 is 23.5 hours
        // away, which is 84,600,000 ms.
        if (target.toInstant(zone) <= now) {
            target = LocalTime(hour, minute).atDate(nowLocal.date.plus(1, DateTimeUnit.DAY))
        }
        // coerceAtLeast keeps the returned delay from going negative.
        return (target.toInstant(zone).toEpochMilliseconds() - now.toEpochMilliseconds()).coerceAtLeast(0)
    }
}
