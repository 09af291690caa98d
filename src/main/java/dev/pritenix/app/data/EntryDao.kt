/*
 * Room queries over the daily_entries table, keyed by date; Flow methods re-emit when the table
 * changes, suspend methods read or write once.
 */
package dev.pritenix.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.LocalDate

@Dao
interface EntryDao {

    /**
     * Since date is the primary key, saving an existing day replaces its row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entry: DailyEntry)

    @Query("SELECT * FROM daily_entries WHERE date = :date")
    suspend fun get(date: LocalDate): DailyEntry?

    @Query("SELECT * FROM daily_entries WHERE date = :date")
    fun observe(date: LocalDate): Flow<DailyEntry?>

    @Query("SELECT * FROM daily_entries ORDER BY date DESC")
    fun observeAll(): Flow<List<DailyEntry>>

    /**
     * Includes the from date itself, oldest first.
     */
    @Query("SELECT * FROM daily_entries WHERE date >= :from ORDER BY date ASC")
    fun observeSince(from: LocalDate): Flow<List<DailyEntry>>

    @Query("SELECT * FROM daily_entries ORDER BY date DESC")
    suspend fun all(): List<DailyEntry>

    /**
     * A date with no row deletes nothing.
     */
    @Query("DELETE FROM daily_entries WHERE date = :date")
    suspend fun delete(date: LocalDate)
}
