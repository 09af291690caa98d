/*
 * Checks the daily reminder end to end. The Settings toggle and time picker must enqueue or cancel
 * one unique work item. The worker posts a notification only while today has no entry, and it
 * re-enqueues the next day's reminder in both cases. The boot receiver reapplies the stored
 * settings, and msUntilNext counts to the next occurrence. Scheduling is judged by the enqueued
 * work's initial delay, compared with msUntilNext computed at check time.
 */
package dev.pritenix.app

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.testing.TestListenableWorkerBuilder
import dev.pritenix.app.reminders.BootReceiver
import dev.pritenix.app.reminders.ReminderScheduler
import dev.pritenix.app.reminders.ReminderWorker
import kotlin.math.abs
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ReminderTest : AppTest() {
    /**
     * Only ENQUEUED items count, so finished or cancelled runs under the same unique name are
     * ignored.
     */
    private fun pending() = work(ReminderWorker.UNIQUE_WORK_NAME).filter { it.state == WorkInfo.State.ENQUEUED }

    /** True once one reminder waits, due at hour:minute (within a minute). */
    private fun dueAt(hour: Int, minute: Int) = pending().singleOrNull()
        ?.let { abs(it.initialDelayMillis - ReminderScheduler.msUntilNext(hour, minute)) < 60_000 } == true

    @Test fun settingsEnqueueTheReminderAtTheChosenTimeAndCancelIt() {
        val scenario = launch()
        compose.onNodeWithText("Settings").performClick()
        // The only toggleable node is the reminder switch; turning it on schedules the reminder at
        // the 20:00 default.
        compose.onNode(isToggleable()).performClick()
        compose.waitUntil(5_000) { dueAt(20, 0) }
        // Android 13+ without the permission: the screen says so and asks for it.
        compose.onNodeWithText("Notifications are not allowed", substring = true).assertExists()
        compose.onNodeWithText("Allow notifications").performClick()
        scenario.onActivity {
            // Clicking the button must ask for POST_NOTIFICATIONS and nothing else.
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(it).lastRequestedPermission.requestedPermissions.toList())
        }
        compose.onNodeWithText("Reminder time: 20:00").performClick()
        // The dial's own click actions: a touch on this small test screen lands between the two rings.
        compose.onNodeWithContentDescription("18 hours").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithContentDescription("Select minutes", substring = true).performClick()
        compose.onNodeWithContentDescription("30 minutes").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Reminder time: 18:30").assertExists()
        // Picking 18:30 must replace the pending item rather than add one, since dueAt needs a
        // single enqueued item.
        compose.waitUntil(5_000) { dueAt(18, 30) }
        compose.onNode(isToggleable()).performClick()
        // Switching the toggle off cancels the work, leaving nothing enqueued.
        compose.waitUntil(5_000) { pending().isEmpty() }
    }

    @Test fun workerNotifiesOnlyWhenTodayHasNoEntryAndSchedulesTheNextDay() = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.settings.setReminderEnabled(true)
        val manager = app.getSystemService(NotificationManager::class.java)!!
        val notifications = shadowOf(manager)
        // With the permission granted, reminders on and no entry today, the worker succeeds and
        // posts on the reminders channel, and tapping the notification opens MainActivity.
        assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<ReminderWorker>(app).build().doWork())
        val posted = notifications.getNotification(ReminderWorker.NOTIFICATION_ID)
        assertEquals("reminders", posted.channelId)
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component?.className)
        compose.waitUntil(5_000) { dueAt(20, 0) }

        manager.cancelAll()
        // Once today has an entry, the next run posts nothing, yet the next day's reminder is
        // still enqueued.
        app.entries.save(today, 3, 3, 3, "")
        TestListenableWorkerBuilder<ReminderWorker>(app).build().doWork()
        assertNull(notifications.getNotification(ReminderWorker.NOTIFICATION_ID))
        compose.waitUntil(5_000) { dueAt(20, 0) }
    }

    @Test fun bootReappliesTheStoredSettingsAndOtherActionsDoNothing() {
        // The app start's own apply read the settings before they change here.
        runBlocking { app.appScope.coroutineContext.job.children.toList().joinAll() }
        app.settings.setReminderEnabled(true)
        BootReceiver().onReceive(app, Intent(Intent.ACTION_TIMEZONE_CHANGED))
        // Gives any work that the ignored broadcast might start time to enqueue, before checking
        // that none did.
        Thread.sleep(300)
        assertTrue(pending().isEmpty())
        // Sent through the system, so the manifest's receiver entry is what delivers it.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        // Idling the main looper delivers the broadcast to the receiver.
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitUntil(5_000) { dueAt(20, 0) }
    }

    @Test fun msUntilNextCountsToTheNextOccurrence() {
        val hour = 3_600_000L
        val now = LocalDateTime(2024, 1, 15, 10, 0).toInstant(TimeZone.currentSystemDefault())
        // Now is 10:00 local time. 20:00 is 10 hours ahead. 08:00 has already passed, so it falls
        // 22 hours ahead. 10:00 itself counts as tomorrow, 24 hours ahead.
        assertEquals("later today", 10 * hour, ReminderScheduler.msUntilNext(20, 0, now))
        assertEquals("earlier today: tomorrow", 22 * hour, ReminderScheduler.msUntilNext(8, 0, now))
        assertEquals("exactly now: tomorrow", 24 * hour, ReminderScheduler.msUntilNext(10, 0, now))
    }
}
