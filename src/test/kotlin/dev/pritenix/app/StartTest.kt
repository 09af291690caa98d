/*
 * Checks first launch and the chart. Starting the app must create the reminders channel and one
 * backup work item, and each tab must show its content. The range chips must change the count of
 * entries, and a tap on the plot must open the day under the finger in the editor.
 */
package dev.pritenix.app

import android.app.NotificationManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import dev.pritenix.app.backup.BackupWorker
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.minus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class StartTest : AppTest() {
    @Test fun startCreatesTheChannelSchedulesTheBackupAndShowsEachTab() {
        runBlocking { app.entries.save(today, 4, 4, 4, "walked") }
        launch()
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("reminders"))
        assertEquals(1, work(BackupWorker.UNIQUE_WORK_NAME).size)
        // Today comes first, showing today's stored entry.
        compose.onNodeWithText(today.toString()).assertExists()
        compose.onNodeWithText("Mood: 4").assertExists()
        compose.onNodeWithText("History").performClick()
        compose.onNodeWithText("walked").assertExists()
        compose.onNodeWithText("Charts").performClick()
        compose.onNodeWithText("1 entries in range", substring = true).assertExists()
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Daily reminder").assertExists()
    }

    @Test fun rangeChipsFilterTheChartAndATapOpensTheDayUnderTheFinger() {
        runBlocking { listOf(0, 3, 10, 40).forEach { app.entries.save(today.minus(it, DateTimeUnit.DAY), 3, 3, 3, "") } }
        launch()
        compose.onNodeWithText("Charts").performClick()
        // 30 days is the range shown first.
        for ((chip, count) in listOf("30d" to 3, "90d" to 4, "All" to 4, "7d" to 2)) {
            compose.onNodeWithText(chip).performClick()
            compose.onNodeWithText("$count entries in range", substring = true).assertExists()
        }
        // The chart is 280dp high and ends 8dp above that line; its plot starts 28dp in from the
        // screen's 16dp padding and ends 8dp before the right padding.
        val dp = compose.density.density
        val below = compose.onNodeWithText("entries in range", substring = true).fetchSemanticsNode().boundsInRoot.top
        val plotLeft = 44 * dp
        // 44dp is the 16dp padding plus the 28dp plot inset; 24dp is the 8dp gap plus the 16dp
        // right padding.
        val plotWidth = compose.onRoot().fetchSemanticsNode().size.width - plotLeft - 24 * dp
        // The 7-day plot spans 6 days, and today minus 3 lies at its middle: a finger a little left of
        // that point still opens that day.
        compose.onRoot().performTouchInput { click(Offset(plotLeft + plotWidth * 2.7f / 6, below - 148 * dp)) }
        waitFor("Save")
        compose.onNodeWithText(today.minus(3, DateTimeUnit.DAY).toString()).assertExists()
    }
}
