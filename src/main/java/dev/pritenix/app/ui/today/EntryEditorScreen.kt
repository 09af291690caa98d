/*
 * Edits one day's entry through EntryEditorViewModel. The screen asks the model to load the given
 * date and waits until the state says that date is loaded. It then draws a mode switch, three
 * score sliders, a notes field, Save and, for a stored entry, Clear. Every control sends its
 * change to the model, and the screen redraws from the model's state flow; only the saved notice
 * and the clear dialog live in the screen. The same screen serves the Today tab and the editor
 * route, each with its own model.
 */
package dev.pritenix.app.ui.today

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.pritenix.app.R
import dev.pritenix.app.data.EntryRepository
import kotlin.math.roundToInt
import kotlinx.datetime.LocalDate

/** The editor for one day, used by the Today tab and by the editor route. */
@Composable
fun EntryEditorScreen(
    contentPadding: PaddingValues,
    repository: EntryRepository,
    date: LocalDate,
) {
    // The factory runs only when the current owner has no model yet, so later calls reuse the
    // first model and the repository it was given.
    val vm: EntryEditorViewModel = viewModel(factory = entryEditorVmFactory { EntryEditorViewModel(repository) })
    // Keyed on date, so a new date cancels the running load and starts another; the same date
    // loads once each time the screen enters composition.
    LaunchedEffect(date) { vm.load(date) }
    val state by vm.state.collectAsStateWithLifecycle()
    // Holds what the last save returned; it is cleared only when the entry is cleared.
    var saved by remember { mutableStateOf(false) }
    var confirmClear by remember { mutableStateOf(false) }
    // Nothing is shown until the day is loaded, so no edit can be overwritten by the stored entry.
    if (!state.loaded || state.date != date) return

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(contentPadding)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(date.toString(), style = MaterialTheme.typography.titleLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(
                selected = !state.noteOnly,
                onClick = { vm.setNoteOnly(false) },
                label = { Text(stringResource(R.string.mode_rate_the_day)) },
            )
            FilterChip(
                selected = state.noteOnly,
                onClick = { vm.setNoteOnly(true) },
                label = { Text(stringResource(R.string.mode_note_only)) },
            )
        }
        // In note-only mode the sliders are hidden and only the notes can be edited.
        if (!state.noteOnly) {
            ScoreSlider(stringResource(R.string.mood), state.mood, vm::setMood)
            ScoreSlider(stringResource(R.string.energy), state.energy, vm::setEnergy)
            ScoreSlider(stringResource(R.string.outlook), state.outlook, vm::setOutlook)
        }
        OutlinedTextField(
            value = state.notes,
            onValueChange = vm::setNotes,
            label = { Text(stringResource(R.string.notes)) },
            modifier = Modifier.fillMaxWidth(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // canSave comes from the model's state; the click keeps save's Boolean, so the notice
            // below reflects this save.
            Button(onClick = { saved = vm.save() }, enabled = state.canSave) {
                Text(stringResource(R.string.save))
            }
            // Clear appears only when the day already has a stored entry.
            if (state.hasEntry) {
                OutlinedButton(onClick = { confirmClear = true }) { Text(stringResource(R.string.clear)) }
            }
        }
        if (saved) Text(stringResource(R.string.saved))
    }

    if (confirmClear) {
        // Confirming closes the dialog, hides the saved notice and asks the model to delete the
        // day; Cancel or a tap outside changes nothing.
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            title = { Text(stringResource(R.string.clear_entry_title)) },
            text = { Text(stringResource(R.string.clear_entry_message)) },
            confirmButton = {
                TextButton(onClick = {
                    confirmClear = false
                    saved = false
                    vm.delete()
                }) { Text(stringResource(R.string.ok)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmClear = false }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
}

/** A score from 1 to 6 in whole steps, with its value beside its name. */
@Composable
private fun ScoreSlider(label: String, value: Int, onChange: (Int) -> Unit) {
    Text("$label: $value")
    // roundToInt turns the slider's float into the Int the model takes, so 3.6 becomes 4.
    Slider(
        value = value.toFloat(),
        onValueChange = { onChange(it.roundToInt()) },
        valueRange = 1f..6f,
        // Four stops between the ends give the six whole values.
        steps = 4,
    )
}
