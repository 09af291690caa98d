/*
 * Lets the user turn the daily reminder on or off, pick its time, grant the notification
 * permission, choose a backup folder, export now and import a backup. Settings come from the
 * repository's flow, and every control writes through the repository, so the screen redraws from
 * the next emission rather than keeping its own copy. A reminder change is followed by
 * ReminderScheduler.apply, a folder choice by a persisted URI grant, and an export or import by a
 * message line holding its outcome. The three pickers are activity-result launchers whose
 * callbacks run when the system screen returns.
 */
package dev.pritenix.app.ui.settings

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.pritenix.app.R
import dev.pritenix.app.TrkrApp
import dev.pritenix.app.backup.BackupExporter
import dev.pritenix.app.backup.BackupImporter
import dev.pritenix.app.reminders.ReminderScheduler
import dev.pritenix.app.settings.AppSettings
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(contentPadding: PaddingValues, app: TrkrApp) {
    // Until the first emission the screen shows the AppSettings defaults, with reminders off and
    // no folder.
    val settings by remember(app) { app.settings.flow }.collectAsStateWithLifecycle(AppSettings())
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The outcome of the last export or import, shown until the next one.
    var message by remember { mutableStateOf<String?>(null) }
    var pickTime by remember { mutableStateOf(false) }
    // Read once on first composition; after that only the permission dialog's answer changes it.
    var notificationsAllowed by remember { mutableStateOf(notificationsAllowed(context)) }

    // Each change is stored first, then the reminder is scheduled or cancelled to match it.
    fun applyReminder() = scope.launch { ReminderScheduler.apply(app, app.settings) }

    val askPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // The result is true when the user granted the permission.
        notificationsAllowed = it
    }
    // A null URI means the picker was cancelled, and the stored folder stays as it was.
    val pickFolder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            // The persisted grant lets the daily backup write there after the app restarts.
            context.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )
            // Stored as text; BackupWorker and the export button parse it back into a Uri.
            app.settings.setBackupFolder(uri.toString())
        }
    }
    // The import runs in the screen's scope and the importer moves to the IO dispatcher itself, so
    // message is written back on the main thread.
    val pickImport = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch {
            message = BackupImporter.import(context, uri, app.entries).fold(
                onSuccess = { "Imported $it entries" },
                onFailure = { "Could not read the backup: ${it.message}" },
            )
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(contentPadding)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(stringResource(R.string.settings_reminder_section), style = MaterialTheme.typography.titleMedium)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.settings_reminder_enabled), Modifier.weight(1f))
            Switch(
                checked = settings.reminderEnabled,
                onCheckedChange = {
                    app.settings.setReminderEnabled(it)
                    applyReminder()
                },
            )
        }
        TextButton(onClick = { pickTime = true }) {
            // The hour and minute are padded to two digits, so an hour of 7 and a minute of 5 read
            // 07:05.
            Text("${stringResource(R.string.settings_reminder_time)}: %02d:%02d".format(settings.reminderHour, settings.reminderMinute))
        }
        // Below Android 13 notificationsAllowed is always true, so the warning and the button
        // appear only on newer systems, with reminders on and the permission missing.
        if (settings.reminderEnabled && !notificationsAllowed) {
            Text(stringResource(R.string.settings_reminder_permission_needed), color = MaterialTheme.colorScheme.error)
            Button(onClick = { askPermission.launch(Manifest.permission.POST_NOTIFICATIONS) }) {
                Text(stringResource(R.string.settings_request_permission))
            }
        }

        HorizontalDivider()
        Text(stringResource(R.string.settings_backup_section), style = MaterialTheme.typography.titleMedium)
        Text(
            "${stringResource(R.string.settings_backup_folder)}: " +
                (settings.backupFolder?.let { Uri.parse(it).lastPathSegment } ?: stringResource(R.string.settings_backup_none))
        )
        // null gives the picker no starting location.
        OutlinedButton(onClick = { pickFolder.launch(null) }) { Text(stringResource(R.string.settings_backup_pick)) }
        Button(
            enabled = settings.backupFolder != null,
            onClick = {
                val folder = Uri.parse(settings.backupFolder)
                scope.launch {
                    // On success the message names the written document by its last path segment;
                    // on failure it carries the exception's message.
                    message = BackupExporter.export(context, folder, app.entries).fold(
                        onSuccess = { "Exported ${it.lastPathSegment}" },
                        onFailure = { "Export failed: ${it.message}" },
                    )
                }
            },
        ) { Text(stringResource(R.string.settings_backup_export_now)) }
        // The picker is limited to JSON documents.
        OutlinedButton(onClick = { pickImport.launch(arrayOf("application/json")) }) {
            Text(stringResource(R.string.settings_backup_import))
        }
        message?.let { Text(it) }
    }

    // Drawn after the Column so the dialog sits above the page; both of its buttons close it by
    // clearing pickTime.
    if (pickTime) {
        ReminderTimeDialog(
            hour = settings.reminderHour,
            minute = settings.reminderMinute,
            onDismiss = { pickTime = false },
            onConfirm = { hour, minute ->
                pickTime = false
                app.settings.setReminderTime(hour, minute)
                applyReminder()
            },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ReminderTimeDialog(hour: Int, minute: Int, onDismiss: () -> Unit, onConfirm: (Int, Int) -> Unit) {
    // The picker starts from the stored time and uses a 24-hour dial, so its hour runs from 0 to
    // 23.
    val state = rememberTimePickerState(initialHour = hour, initialMinute = minute, is24Hour = true)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.settings_reminder_time)) },
        text = { TimePicker(state) },
        confirmButton = {
            TextButton(onClick = { onConfirm(state.hour, state.minute) }) { Text(stringResource(R.string.ok)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

/** Below Android 13 posting a notification needs no runtime permission. */
private fun notificationsAllowed(context: Context) =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED
