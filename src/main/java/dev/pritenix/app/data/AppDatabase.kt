package dev.pritenix.app.data

import android.content.Context
import android.util.Log
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import java.io.File

/**
 * Android [RoomDatabase].
 *
 * The first migration relaxes `mood`, `energy` and `outlook` from `INTEGER NOT NULL` so
 * they accept NULL for note-only days. SQLite can't ALTER a column's NOT-NULL constraint
 * directly, so it uses the recreate-and-copy pattern.
 */
@Database(entities = [DailyEntry::class], version = AppDatabase.CURRENT_VERSION, exportSchema = true)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun entryDao(): EntryDao

    companion object {
        private const val DB_NAME = "trkr.db"
        private const val CURRENT_VERSION = 2
        private const val TAG = "AppDatabase"

        @Volatile private var instance: AppDatabase? = null

        fun get(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                // Passing the application context keeps the cached singleton from holding an
                // Activity. The second null check inside the lock stops two threads from each
                // building a database.
                instance ?: build(context.applicationContext).also { instance = it }
            }

        /**
         * MIGRATION_1_2 — relax NOT NULL on `mood`, `energy`, `outlook` so a day can be
         * saved without a reading (note-only entries). `isNoteOnly = mood == null` becomes
         * a real code path.
         *
         * SQLite can't drop a column's NOT NULL constraint in place, so we build-copy-swap.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `daily_entries_new` (
                        `date` TEXT NOT NULL,
                        `mood` INTEGER,
                        `energy` INTEGER,
                        `outlook` INTEGER,
                        `notes` TEXT NOT NULL,
                        `updatedAt` TEXT NOT NULL,
                        PRIMARY KEY(`date`)
                    )
                    """.trimIndent()
                )
                // Copies every row unchanged. Values that were NOT NULL in version 1 fit the
                // relaxed columns, so the copy cannot fail on nullability.
                db.execSQL(
                    "INSERT INTO `daily_entries_new` (`date`, `mood`, `energy`, `outlook`, `notes`, `updatedAt`) " +
                        "SELECT `date`, `mood`, `energy`, `outlook`, `notes`, `updatedAt` FROM `daily_entries`"
                )
                // The old table is dropped before the rename because the rename fails while the
                // name `daily_entries` is still taken.
                db.execSQL("DROP TABLE `daily_entries`")
                // The final name must equal the @Entity tableName. Otherwise Room's schema check
                // fails after the migration.
                db.execSQL("ALTER TABLE `daily_entries_new` RENAME TO `daily_entries`")
            }
        }

        private fun build(appContext: Context): AppDatabase {
            // Defense in depth — if the on-disk DB is at a version older than the current
            // one, copy it aside before Room triggers a migration.
            backupBeforeMigrationIfNeeded(appContext)

            // Room opens the file and runs migrations on first access, not here, so the backup
            // above already has the pre-migration file.
            return Room.databaseBuilder(appContext, AppDatabase::class.java, DB_NAME)
                .addMigrations(MIGRATION_1_2)
                .build()
        }

        private fun backupBeforeMigrationIfNeeded(appContext: Context) {
            try {
                val dbFile = appContext.getDatabasePath(DB_NAME)
                if (!dbFile.exists()) return
                val onDiskVersion = readUserVersion(dbFile)
                // A version of 0 means an empty, new or unreadable header. A version at or above
                // CURRENT_VERSION means no migration is pending. Either way no backup is made.
                if (onDiskVersion <= 0 || onDiskVersion >= CURRENT_VERSION) return
                val stamp = System.currentTimeMillis()
                // For example, a version-1 file produces "trkr.db.v1.<millis>.bak" next to the
                // database.
                val backup = File(dbFile.parentFile, "$DB_NAME.v$onDiskVersion.$stamp.bak")
                dbFile.copyTo(backup, overwrite = true)
                // Also copy the -wal / -shm sidecars if present so the backup is consistent.
                File(dbFile.path + "-wal").takeIf { it.exists() }?.copyTo(
                    File(backup.path + "-wal"), overwrite = true,
                )
                File(dbFile.path + "-shm").takeIf { it.exists() }?.copyTo(
                    File(backup.path + "-shm"), overwrite = true,
                )
                Log.i(TAG, "Pre-migration DB backup written: ${backup.name}")
            } catch (t: Throwable) {
                // Any failure is logged and ignored, so a failed backup never stops the database
                // from opening.
                Log.w(TAG, "Pre-migration DB backup failed (continuing): ${t.message}")
            }
        }

        /**
         * Read the `user_version` pragma out of a SQLite file's header.
         * The version is stored as a 32-bit big-endian integer at offset 60 in the
         * 100-byte SQLite3 header. Returns 0 on a short header or any read error,
         * which is treated as "don't back up".
         */
        private fun readUserVersion(dbFile: File): Int = try {
            // Only 64 bytes are needed because bytes 60..63 are the last ones read. For example,
            // 00 00 00 02 gives 2.
            dbFile.inputStream().use { input ->
                val header = ByteArray(64)
                val read = input.read(header)
                // If fewer than 64 bytes are read, the result is treated as version 0.
                if (read < header.size) return@use 0
                ((header[60].toInt() and 0xFF) shl 24) or
                    ((header[61].toInt() and 0xFF) shl 16) or
                    ((header[62].toInt() and 0xFF) shl 8) or
                    (header[63].toInt() and 0xFF)
            }
        } catch (_: Throwable) {
            0
        }
    }
}
