package dev.pritenix.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate

/** Thin repository over [EntryDao]. */
class EntryRepository(private val dao: EntryDao) {

    fun observe(date: LocalDate): Flow<DailyEntry?> = dao.observe(date)
    suspend fun get(date: LocalDate): DailyEntry? = dao.get(date)
    fun observeAll(): Flow<List<DailyEntry>> = dao.observeAll()
    fun observeSince(from: LocalDate): Flow<List<DailyEntry>> = dao.observeSince(from)
    suspend fun all(): List<DailyEntry> = dao.all()

    /**
     * Save (upsert) a day.
     *
     * - `mood`, `energy`, `outlook` are each nullable and, when present, must be 1..6.
     *   Partial combinations are allowed at the data layer.
     * - `notes` is a single free-text field.
     */
    suspend fun save(
        date: LocalDate,
        mood: Int?,
        energy: Int?,
        outlook: Int?,
        notes: String,
    ) {
        // A null value skips the check. An out-of-range value throws IllegalArgumentException
        // before anything is written.
        if (mood != null) require(mood in 1..6) { "mood must be 1..6 or null" }
        if (energy != null) require(energy in 1..6) { "energy must be 1..6 or null" }
        if (outlook != null) require(outlook in 1..6) { "outlook must be 1..6 or null" }
        // updatedAt is stamped fresh on every save, so it reflects the latest write and not the
        // first one.
        dao.upsert(
            DailyEntry(
                date = date,
                mood = mood,
                energy = energy,
                outlook = outlook,
                notes = notes,
                updatedAt = Clock.System.now(),
            )
        )
    }

    /**
     * Raw upsert for a fully-formed [DailyEntry]. Preserves the entry's own `updatedAt`
     * and skips the range validation done by [save].
     */
    suspend fun upsertRaw(entry: DailyEntry) {
        // Values outside 1..6 are stored as given, because this path has no range check.
        dao.upsert(entry)
    }

    suspend fun delete(date: LocalDate) = dao.delete(date)
}
