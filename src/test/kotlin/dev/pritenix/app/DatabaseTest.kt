/*
 * Checks how the app opens its database file: a hand-built version-1 file with a daily_entries
 * table must be copied aside as a .bak file and migrated, so that its row reads back unchanged and
 * a day with no scores can be stored. A database that starts empty must leave no backup.
 */
package dev.pritenix.app

import android.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DatabaseTest : AppTest() {
    private val file get() = app.getDatabasePath("trkr.db")
    /**
     * Lists the names in the database folder that end in .bak; the !! calls throw if that folder
     * or its listing is missing.
     */
    private fun backups() = file.parentFile!!.list()!!.filter { it.endsWith(".bak") }

    @Test fun versionOneDatabaseIsCopiedAsideMigratedWithItsRowsAndTakesNoteOnlyDays() = runBlocking {
        file.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL(
                "CREATE TABLE daily_entries (date TEXT NOT NULL, mood INTEGER NOT NULL, energy INTEGER NOT NULL, " +
                    "outlook INTEGER NOT NULL, notes TEXT NOT NULL, updatedAt TEXT NOT NULL, PRIMARY KEY(date))"
            )
            db.execSQL("INSERT INTO daily_entries VALUES (?, ?, ?, ?, ?, ?)", arrayOf("2024-03-01", 5, 4, 3, "old", "2024-03-01T10:00:00Z"))
            // Sets SQLite's user_version to 1, so the file reads as a version-1 database.
            db.version = 1
        }
        val old = app.entries.get(LocalDate(2024, 3, 1))!!
        assertEquals(listOf(5, 4, 3, "old"), listOf(old.mood, old.energy, old.outlook, old.notes))
        // single() fails unless exactly one backup exists, and its name must match
        // trkr.db.v1.<digits>.bak.
        assertTrue(Regex("""trkr\.db\.v1\.\d+\.bak""").matches(backups().single()))
        app.entries.save(LocalDate(2024, 3, 2), null, null, null, "note only")
        assertTrue(app.entries.get(LocalDate(2024, 3, 2))!!.isNoteOnly)
    }

    @Test fun freshDatabaseMakesNoBackup() = runBlocking {
        app.entries.save(LocalDate(2024, 3, 2), 1, 1, 1, "")
        assertTrue(backups().isEmpty())
    }
}
