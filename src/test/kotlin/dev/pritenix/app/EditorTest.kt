/*
 * Drives the day editor through its Compose screen and checks what storage then holds. It covers
 * today's scores and notes, a note-only day with null scores, a confirmed delete, edits to a past
 * day opened from History, the History order, the 1-to-6 score range, and a race between two
 * loads. Assertions read storage directly through app.entries. Each test polls until the stored
 * row appears or changes before it compares.
 */
package dev.pritenix.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import android.os.Looper
import dev.pritenix.app.data.DailyEntry
import dev.pritenix.app.data.EntryDao
import dev.pritenix.app.data.EntryRepository
import dev.pritenix.app.ui.today.EntryEditorViewModel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class EditorTest : AppTest() {
    /**
     * Blocks on the repository read so tests can compare storage outside a coroutine; null means
     * there is no entry for that date.
     */
    private fun stored(date: LocalDate = today): DailyEntry? = runBlocking { app.entries.get(date) }

    /** Moves the mood, energy and outlook sliders, in that order, to the given values. */
    private fun slide(vararg values: Int) = values.forEachIndexed { i, v ->
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[i]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(v.toFloat()) }
    }

    @Test fun rateTheDayStoresTodaysScoresAndNotes() {
        launch()
        slide(5, 2, 6)
        compose.onNode(hasSetTextAction()).performTextInput("long walk")
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithText("Saved").assertExists()
        // The write is polled for up to five seconds rather than assumed done when "Saved" shows.
        compose.waitUntil(5_000) { stored() != null }
        assertEquals(listOf(5, 2, 6, "long walk"), stored()!!.run { listOf(mood, energy, outlook, notes) })
    }

    @Test fun noteOnlyDayNeedsTextAndStoresNoScores() {
        launch()
        compose.onNodeWithText("Note only").performClick()
        // With Note only chosen and the notes field empty, Save stays disabled; typing text
        // enables it.
        compose.onNodeWithText("Save").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput("tired")
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil(5_000) { stored() != null }
        assertEquals(listOf(null, null, null, "tired"), stored()!!.run { listOf(mood, energy, outlook, notes) })
    }

    @Test fun clearAsksFirstThenCancelKeepsAndOkDeletes() {
        runBlocking { app.entries.save(today, 2, 3, 4, "x") }
        launch()
        // Reopening the day shows what is stored.
        compose.onNodeWithText("Mood: 2").assertExists()
        compose.onNodeWithText("Clear").performClick()
        compose.onNodeWithText("Delete this day's entry?").assertExists()
        compose.onNodeWithText("Cancel").performClick()
        assertNotNull(stored())
        compose.onNodeWithText("Clear").performClick()
        compose.onNodeWithText("OK").performClick()
        compose.waitUntil(5_000) { stored() == null }
        // Once the day is deleted, the Clear button is gone from the screen.
        compose.onNodeWithText("Clear").assertDoesNotExist()
    }

    @Test fun editorRouteChangesAPastDayOnly() {
        val past = today.minus(3, DateTimeUnit.DAY)
        runBlocking { app.entries.save(past, 1, 1, 1, "old") }
        launch()
        compose.onNodeWithText("History").performClick()
        compose.onNodeWithText(past.toString()).performClick()
        waitFor("Mood: 1")
        slide(4)
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil(5_000) { stored(past)?.mood == 4 }
        // Saving from a past day's editor writes that date only, so today still has no entry.
        assertNull(stored())
    }

    @Test fun historyListsEveryEntryNewestFirstAndOpensTheTappedDay() {
        val days = listOf(0, 1, 5).map { today.minus(it, DateTimeUnit.DAY) }
        runBlocking { days.forEach { app.entries.save(it, 3, 3, 3, "on $it") } }
        launch()
        compose.onNodeWithText("History").performClick()
        val tops = days.map { compose.onNodeWithText(it.toString()).fetchSemanticsNode().boundsInRoot.top }
        // Days are listed as today, yesterday and five days back, so ascending tops mean newest
        // first.
        assertEquals(tops.sorted(), tops)
        compose.onNodeWithText(days[2].toString()).performClick()
        waitFor("on ${days[2]}")
        compose.onNodeWithText("Save").assertExists()
    }

    @Test fun saveRefusesAScoreOutsideOneToSix() {
        // 0 fails on mood and 7 on outlook, each one step past an end of the 1..6 range; neither
        // call may store anything.
        for ((mood, outlook) in listOf(0 to 3, 3 to 7)) {
            assertThrows(IllegalArgumentException::class.java) {
                runBlocking { app.entries.save(today, mood, 3, outlook, "") }
            }
        }
        assertNull(stored())
    }

    @Test fun anEarlierDaysLookupThatEndsLastDoesNotReplaceTheDayAskedForLast() {
        val yesterday = today.minus(1, DateTimeUnit.DAY)
        val lookups = listOf(yesterday, today).associateWith { CompletableDeferred<DailyEntry?>() }
        // Delegates to the real DAO except for get, which waits on a per-date deferred so the test
        // decides which lookup ends first.
        val dao = object : EntryDao by app.database.entryDao() {
            override suspend fun get(date: LocalDate) = lookups.getValue(date).await()
        }
        val vm = EntryEditorViewModel(EntryRepository(dao))
        vm.load(yesterday)
        vm.load(today)
        // Today's lookup ends first, and idling runs what the main looper has queued. Yesterday's
        // lookup then ends last, yet the state must still show today, the date asked for last.
        lookups.getValue(today).complete(null)
        shadowOf(Looper.getMainLooper()).idle()
        lookups.getValue(yesterday).complete(DailyEntry(yesterday, 1, 1, 1, "old", Clock.System.now()))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(today, vm.state.value.date)
    }
}
