/*
 * Drives backup and restore end to end. A documents provider serves a directory in the app's
 * cache, the Settings screen is clicked through, and picker results are fed back by hand as the
 * system would feed them. The tests check export naming and pruning, failure reporting, the daily
 * worker's need for a chosen folder, and an import that restores updatedAt and refuses a malformed
 * file as a whole.
 */
package dev.pritenix.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import dev.pritenix.app.backup.BackupExporter
import dev.pritenix.app.backup.BackupFile
import dev.pritenix.app.backup.BackupWorker
import dev.pritenix.stubs.DirDocumentsProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.minus
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class BackupTest : AppTest() {
    private val authority = "dev.pritenix.stubs.documents"
    /**
     * Created lazily, after Robolectric has set up the app, and made on first use so the provider
     * has a directory to list.
     */
    private val dir by lazy { File(app.cacheDir, "backups").apply { mkdirs() } }
    private val treeUri by lazy { DocumentsContract.buildTreeDocumentUri(authority, dir.path) }
    /**
     * Backups are named by date, so every export made today lands in this one file.
     */
    private val todaysFile get() = File(dir, "trkr-backup-$today.json")

    @Before fun registerDocumentStorage() {
        // Registered before every test so the tree URI resolves both for the pickers and for
        // direct exporter calls.
        Robolectric.setupContentProvider(DirDocumentsProvider::class.java, authority)
    }

    /** Answers the picker that the screen just opened, as the system picker would. */
    private fun ActivityScenario<MainActivity>.pick(uri: Uri) = onActivity {
        val shadow = shadowOf(it)
        // Gives the last started picker intent an OK result carrying the URI, which runs the
        // screen's launcher callback.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun openSettings() = launch().also { compose.onNodeWithText("Settings").performClick() }

    @Test fun chosenFolderGetsOneDatedBackupADayKeepsFourteenAndReportsAFailure() {
        // This entry's notes are what the written backup must carry.
        runBlocking { app.entries.save(today, 5, 4, 3, "a") }
        (1..15).forEach { File(dir, "trkr-backup-2020-01-%02d.json".format(it)).writeText("{}") }
        File(dir, "notes.txt").writeText("keep")
        val screen = openSettings()
        compose.onNodeWithText("Backup folder: No folder chosen").assertExists()
        compose.onNodeWithText("Choose folder").performClick()
        // Answers the folder picker with the tree URI; the label then shows that URI's last path
        // segment.
        screen.pick(treeUri)
        compose.onNodeWithText("Backup folder: ${treeUri.lastPathSegment}").assertExists()
        compose.onNodeWithText("Export now").performClick()
        waitFor("Exported", substring = true)
        // A second export the same day replaces the first.
        runBlocking { BackupExporter.export(app, treeUri, app.entries).getOrThrow() }

        val backups = dir.list()!!.filter { it.startsWith("trkr-backup-") }
        // Fifteen old files plus today's make sixteen, and keeping fourteen drops the two with the
        // lowest dates.
        assertEquals(14, backups.size)
        assertTrue(todaysFile.name in backups)
        assertFalse("trkr-backup-2020-01-02.json" in backups)
        assertEquals("keep", File(dir, "notes.txt").readText())
        val written = Json.decodeFromString(BackupFile.serializer(), todaysFile.readText())
        // The file is read back with the serializer the importer uses, and it must carry format
        // version 2 and the single saved entry.
        assertEquals(2, written.version)
        assertEquals(listOf("a"), written.entries.map { it.notes })

        // With the folder gone the export cannot write, and the screen must show the failure text.
        dir.deleteRecursively()
        compose.onNodeWithText("Export now").performClick()
        waitFor("Export failed", substring = true)
    }

    @Test fun dailyWorkerExportsOnlyOnceAFolderIsChosen() = runBlocking {
        app.entries.save(today, 1, 2, 3, "")
        // Before a folder is set the worker succeeds without writing, so the directory stays
        // empty.
        assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<BackupWorker>(app).build().doWork())
        assertEquals(0, dir.list()!!.size)
        app.settings.setBackupFolder(treeUri.toString())
        assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<BackupWorker>(app).build().doWork())
        assertTrue(todaysFile.exists())
    }

    @Test fun importRestoresAnExportWithItsUpdatedAtAndReportsAMalformedFile() {
        val past = today.minus(2, DateTimeUnit.DAY)
        // The entry is saved, exported into today's backup, read back with its updatedAt and then
        // deleted, which leaves an empty database for the import.
        val saved = runBlocking {
            app.entries.save(past, 2, 5, 1, "before")
            BackupExporter.export(app, treeUri, app.entries).getOrThrow()
            app.entries.get(past)!!.also { app.entries.delete(past) }
        }
        // Its first entry is sound and its second is not, so the whole file must be refused.
        val bad = File(dir, "bad.json").apply {
            val entry = """{"date":"%s","notes":"","updatedAt":"2020-01-01T00:00:00Z"}"""
            // The second entry's date has month 13, so decoding or conversion fails after the
            // first entry has already parsed.
            writeText("""{"exportedAt":"x","entries":[${entry.format("2020-01-01")},${entry.format("2020-13-01")}]}""")
        }
        val screen = openSettings()
        compose.onNodeWithText("Import backup").performClick()
        // The document URI of today's file inside the tree, as the import picker would return it.
        screen.pick(DocumentsContract.buildDocumentUriUsingTree(treeUri, todaysFile.path))
        waitFor("Imported 1 entries")
        // Equality with the entity read before deletion shows the restored updatedAt was kept
        // rather than reset.
        assertEquals(saved, runBlocking { app.entries.get(past) })

        compose.onNodeWithText("Import backup").performClick()
        screen.pick(DocumentsContract.buildDocumentUriUsingTree(treeUri, bad.path))
        waitFor("Could not read the backup", substring = true)
        // Only the restored entry remains, because the valid first entry of the bad file was never
        // written.
        assertEquals(listOf(saved), runBlocking { app.entries.all() })
    }
}
