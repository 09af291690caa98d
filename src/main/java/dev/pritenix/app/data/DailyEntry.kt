package dev.pritenix.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate

/**
 * One day's snapshot. Date is the primary key (one entry per day, upsert semantics).
 *
 * All rating fields are nullable; a day logged with mood == null is note-only.
 */
@Entity(tableName = "daily_entries")
data class DailyEntry(
    @PrimaryKey val date: LocalDate,
    val mood: Int?,       // 1..6 when present, null when note-only
    val energy: Int?,     // 1..6
    val outlook: Int?,    // 1..6
    val notes: String,
    val updatedAt: Instant,
) {
    /** True when this day was logged without a mood reading (note-only). */
    val isNoteOnly: Boolean get() = mood == null
}
