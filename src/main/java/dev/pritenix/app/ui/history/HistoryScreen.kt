/*
 * Lists every stored entry as one row, in the order observeAll emits them. The list stays live:
 * the repository's flow is collected while the screen is at least started, so saves and deletes
 * made elsewhere show up without a reload. A tap hands the row's date back to the caller, which
 * opens the editor for that day.
 */
package dev.pritenix.app.ui.history

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.pritenix.app.R
import dev.pritenix.app.data.EntryRepository
import kotlinx.datetime.LocalDate

/** Every entry, newest first; a tap opens the editor for that day. */
@Composable
fun HistoryScreen(
    contentPadding: PaddingValues,
    repository: EntryRepository,
    onDateSelected: (LocalDate) -> Unit,
) {
    // remember keeps one flow across recompositions; until it first emits, the list is empty.
    val entries by remember(repository) { repository.observeAll() }.collectAsStateWithLifecycle(emptyList())
    // The labels are looked up once per composition of the screen and reused by every row, so a
    // row with no energy shows the energy label followed by –.
    val mood = stringResource(R.string.mood)
    val energy = stringResource(R.string.energy)
    val outlook = stringResource(R.string.outlook)
    val noteOnly = stringResource(R.string.mode_note_only)

    LazyColumn(Modifier.fillMaxSize(), contentPadding = contentPadding) {
        // LazyColumn needs unique keys, so the list relies on there being at most one entry per
        // date.
        items(entries, key = { it.date.toString() }) { e ->
            ListItem(
                headlineContent = { Text(e.date.toString()) },
                supportingContent = {
                    Column {
                        // A missing score shows as "–", as in the chart's tooltip.
                        Text(
                            if (e.isNoteOnly) noteOnly
                            else "$mood ${e.mood ?: "–"}  ·  $energy ${e.energy ?: "–"}  ·  $outlook ${e.outlook ?: "–"}"
                        )
                        // Blank notes add no second line; other notes are cut to one line with an
                        // ellipsis.
                        if (e.notes.isNotBlank()) Text(e.notes, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                },
                modifier = Modifier.clickable { onDateSelected(e.date) },
            )
            HorizontalDivider()
        }
    }
}
