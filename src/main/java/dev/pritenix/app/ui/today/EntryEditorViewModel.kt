package dev.pritenix.app.ui.today

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import dev.pritenix.app.data.EntryRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.datetime.LocalDate

/** Date-targeted editor — backdate past days, add, or remove entries. */
class EntryEditorViewModel(private val repo: EntryRepository) : ViewModel() {
    private val _state = MutableStateFlow(EditorState())
    val state: StateFlow<EditorState> = _state.asStateFlow()
    private var loading: Job? = null

    fun load(date: LocalDate) {
        // The day asked for last wins: an earlier lookup still running is dropped.
        loading?.cancel()
        // Skip refetching the loaded day so repeated calls keep unsaved edits.
        if (_state.value.date == date && _state.value.loaded) return
        loading = viewModelScope.launch {
            val e = repo.get(date)
            _state.value = if (e != null)
                // A note-only entry stores no scores, so they fall back to 3.
                EditorState(date, e.mood ?: 3, e.energy ?: 3, e.outlook ?: 3, e.notes, e.isNoteOnly, loaded = true, hasEntry = true)
            else
                EditorState(date = date, loaded = true)
        }
    }

    /**
     * Scores are clamped to 1..6, so 9 becomes 6 and 0 becomes 1.
     */
    fun setMood(v: Int) = _state.update { it.copy(mood = v.coerceIn(1, 6)) }
    fun setEnergy(v: Int) = _state.update { it.copy(energy = v.coerceIn(1, 6)) }
    fun setOutlook(v: Int) = _state.update { it.copy(outlook = v.coerceIn(1, 6)) }
    fun setNotes(v: String) = _state.update { it.copy(notes = v) }
    fun setNoteOnly(v: Boolean) = _state.update { it.copy(noteOnly = v) }

    /** Returns false when there is no date or the entry is invalid (a note-only entry needs text).
     *  True when the save was started. */
    fun save(): Boolean {
        // Snapshot taken now, so edits made after save returns are not written.
        val s = _state.value
        val date = s.date ?: return false
        if (!s.canSave) return false
        viewModelScope.launch {
            // Note-only entries persist null scores and ignore the slider values.
            if (s.noteOnly) repo.save(date, null, null, null, s.notes)
            else repo.save(date, s.mood, s.energy, s.outlook, s.notes)
            _state.update { it.copy(hasEntry = true) }
        }
        return true
    }

    fun delete() {
        val date = _state.value.date ?: return
        viewModelScope.launch {
            repo.delete(date)
            // Reset to defaults but stay loaded, so load(date) does not refetch the deleted day.
            _state.value = EditorState(date = date, loaded = true)
        }
    }
}

/** Hand-rolled factory that hands out the provided view model. */
fun entryEditorVmFactory(provider: () -> EntryEditorViewModel): ViewModelProvider.Factory =
    object : ViewModelProvider.Factory {
        // Every request gets the provider's EntryEditorViewModel, so asking for another class
        // fails where used.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = provider() as T
    }
