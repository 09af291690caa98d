/*
 * Converts daily entries to and from their backup form, storing the date and update instant as
 * strings.
 */
package dev.pritenix.app.backup

import dev.pritenix.app.data.DailyEntry
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate

/**
 * Arguments are positional, so they follow BackupEntry's constructor order.
 */
fun DailyEntry.toBackup() =
    BackupEntry(date.toString(), mood, energy, outlook, notes, updatedAt.toString())

/**
 * Parsing throws on malformed date or timestamp text.
 */
fun BackupEntry.toEntity() = DailyEntry(
    date = LocalDate.parse(this.date),
    mood = mood, energy = energy, outlook = outlook, notes = notes,
    updatedAt = Instant.parse(updatedAt),
)
