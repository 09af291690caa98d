package dev.pritenix.app.ui.today

import kotlinx.datetime.LocalDate

/**
 * Scores start at 3. A null date means no day is loaded, so save refuses.
 */
data class EditorState(
    val date: LocalDate? = null,
    val mood: Int = 3,
    val energy: Int = 3,
    val outlook: Int = 3,
    val notes: String = "",
    val noteOnly: Boolean = false,
    val loaded: Boolean = false,
    /** An entry exists for this day (persisted). */
    val hasEntry: Boolean = false,
) {
    /** A note-only save requires non-blank text; scored saves are always valid. */
    val canSave: Boolean get() = !noteOnly || notes.isNotBlank()
}
