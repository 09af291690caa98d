package dev.pritenix.app.settings

/**
 * Reminders start off, at 20:00. A null backupFolder means no folder has been chosen.
 */
data class AppSettings(
    val reminderEnabled: Boolean = false,
    val reminderHour: Int = 20,
    val reminderMinute: Int = 0,
    /** The document-tree URI of the backup folder, as text. */
    val backupFolder: String? = null,
)
