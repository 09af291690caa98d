package dev.pritenix.app.backup

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import dev.pritenix.app.data.EntryRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.Json

/**
 * Writes a dated JSON backup file into the user's chosen folder (SAF tree) and keeps only the
 * most recent [MAX_KEPT] `trkr-backup-*.json` files there. Re-running on the same day overwrites
 * that day's file rather than stacking duplicates.
 */
object BackupExporter {
    private const val MAX_KEPT = 14
    private const val MIME = "application/json"
    private val json = Json { prettyPrint = true; encodeDefaults = true }

    /**
     * Any failure, including a missing folder, comes back as a failed Result.
     */
    suspend fun export(context: Context, folderUri: Uri, entries: EntryRepository): Result<Uri> =
        withContext(Dispatchers.IO) {
            runCatching {
                val all = entries.all()
                val backup = BackupFile(
                    exportedAt = Clock.System.now().toString(),
                    entries = all.map { it.toBackup() },
                )
                val bytes = json.encodeToString(BackupFile.serializer(), backup).toByteArray(Charsets.UTF_8)
                // Uses the device time zone, while exportedAt is a UTC instant, so near midnight
                // the two dates can differ.
                val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
                // The ISO yyyy-MM-dd date makes one name per local day.
                val filename = "trkr-backup-$today.json"

                val tree = DocumentFile.fromTreeUri(context, folderUri)
                    ?: error("Backup folder not accessible")
                require(tree.exists() && tree.isDirectory) { "Backup folder missing" }

                // Same-day overwrite: drop any existing file with this name first.
                tree.findFile(filename)?.delete()
                // Deleting first keeps this exact name, since providers may rename a clashing
                // file.
                val out = tree.createFile(MIME, filename) ?: error("Could not create backup file")
                context.contentResolver.openOutputStream(out.uri)?.use { it.write(bytes) }
                    ?: error("Could not open output stream")

                // Runs after the write, so the new file counts among the kept ones. It is skipped
                // if anything above fails.
                pruneOldBackups(tree)
                out.uri
            }
        }

    private fun pruneOldBackups(tree: DocumentFile) {
        // Files with other names are never touched. With MAX_KEPT or fewer backups, nothing is
        // deleted.
        tree.listFiles()
            .filter { it.name?.startsWith("trkr-backup-") == true && it.name?.endsWith(".json") == true }
            .sortedByDescending { it.name } // ISO date suffix sorts chronologically
            .drop(MAX_KEPT)
            .forEach { it.delete() }
    }
}
