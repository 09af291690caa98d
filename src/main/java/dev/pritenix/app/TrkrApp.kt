/*
 * Application class that holds process-wide dependencies and runs startup work. The database and
 * both repositories are created lazily on first access, and the entry repository takes its DAO
 * from the database. onCreate sets up notification channels, applies the reminder settings in a
 * coroutine on the default dispatcher, then schedules the backup worker.
 */
package dev.pritenix.app

import android.app.Application
import androidx.work.Configuration
import dev.pritenix.app.backup.BackupWorker
import dev.pritenix.app.data.AppDatabase
import dev.pritenix.app.data.EntryRepository
import dev.pritenix.app.notifications.NotificationChannels
import dev.pritenix.app.reminders.ReminderScheduler
import dev.pritenix.app.settings.SettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Implements [Configuration.Provider] so WorkManager initialises on first use, without the
 * androidx.startup provider.
 */
class TrkrApp : Application(), Configuration.Provider {

    val database: AppDatabase by lazy { AppDatabase.get(this) }
    val entries: EntryRepository by lazy { EntryRepository(database.entryDao()) }
    val settings: SettingsRepository by lazy { SettingsRepository(this) }

    /**
     * SupervisorJob keeps one failed coroutine launched here from cancelling the others.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        NotificationChannels.ensure(this)
        // Apply the stored reminder settings on every app start.
        appScope.launch { ReminderScheduler.apply(this@TrkrApp, settings) }
        BackupWorker.schedule(this)
    }
}
