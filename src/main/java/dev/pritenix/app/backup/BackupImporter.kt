/*
 * Restores entries from a JSON backup chosen by the user. The whole file is read on the IO
 * dispatcher, decoded into a BackupFile, turned into entities, and only then written through the
 * repository. Every exception along the way, including a stream that cannot be opened, ends up in
 * the returned Result instead of being thrown.
 */
package dev.pritenix.app.backup

import android.content.Context
import android.net.Uri
import dev.pritenix.app.data.EntryRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/** Reads a backup file written by [BackupExporter] back into the database. */
object BackupImporter {
    /**
     * Every entry is parsed before the first is written, so a malformed file changes nothing. Any
     * failure comes back as a failed Result; on success it holds the number of entries imported.
     */
    suspend fun import(context: Context, fileUri: Uri, entries: EntryRepository): Result<Int> =
        withContext(Dispatchers.IO) {
            runCatching {
                // decodeToString reads the bytes as UTF-8.
                val text = context.contentResolver.openInputStream(fileUri)?.use { it.readBytes().decodeToString() }
                    ?: error("Could not open backup file")
                val parsed = Json.decodeFromString(BackupFile.serializer(), text).entries.map { it.toEntity() }
                // upsertRaw keeps each entry's own updatedAt.
                parsed.forEach { entries.upsertRaw(it) }
                // The count is of entries in the file, not of rows that changed.
                parsed.size
            }
        }
}
