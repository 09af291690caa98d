/*
 * Turns a private SharedPreferences file into a stream of AppSettings plus a few setters. Each
 * setter writes through edit. The change listener then rereads every key, and every collector of
 * flow receives a fresh AppSettings. Keys never written fall back to the data class defaults.
 */
package dev.pritenix.app.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/** The stored [AppSettings], kept in SharedPreferences. */
class SettingsRepository(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** Emits the current settings, then again after every change. */
    val flow: Flow<AppSettings> = callbackFlow {
        // The flow holds the listener strongly, since SharedPreferences keeps only a weak reference.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> trySend(read()) }
        // Registered before the first read, so a change made between the two still produces an
        // emission.
        prefs.registerOnSharedPreferenceChangeListener(listener)
        send(read())
        awaitClose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    fun setReminderEnabled(enabled: Boolean) = prefs.edit { putBoolean(REMINDER_ENABLED, enabled) }

    /**
     * Both keys change in one edit, so every emission it causes already holds the new hour and the
     * new minute together.
     */
    fun setReminderTime(hour: Int, minute: Int) = prefs.edit {
        putInt(REMINDER_HOUR, hour)
        putInt(REMINDER_MINUTE, minute)
    }

    /**
     * A null value removes the key, so read falls back to the default null folder.
     */
    fun setBackupFolder(uri: String?) = prefs.edit { putString(BACKUP_FOLDER, uri) }

    private fun read() = AppSettings().let { default ->
        AppSettings(
            reminderEnabled = prefs.getBoolean(REMINDER_ENABLED, default.reminderEnabled),
            reminderHour = prefs.getInt(REMINDER_HOUR, default.reminderHour),
            reminderMinute = prefs.getInt(REMINDER_MINUTE, default.reminderMinute),
            backupFolder = prefs.getString(BACKUP_FOLDER, default.backupFolder),
        )
    }

    private companion object {
        const val REMINDER_ENABLED = "reminder_enabled"
        const val REMINDER_HOUR = "reminder_hour"
        const val REMINDER_MINUTE = "reminder_minute"
        const val BACKUP_FOLDER = "backup_folder"
    }
}
