/*
 * Turns a press and drag on a chart into a date choice: each pointer position is mapped to a day
 * through ChartLayout and written to hoverDate, and on release that day is cleared from hoverDate
 * and passed to onDateSelected.
 */
package dev.pritenix.app.ui.charts

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlinx.datetime.LocalDate

// Tracks the touched date while the pointer is pressed and reports it on release.
internal suspend fun AwaitPointerEventScope.awaitChartGesture(
    density: Density,
    rangeStart: LocalDate,
    daysSpan: Int,
    rangeEnd: LocalDate,
    onDateSelected: (LocalDate) -> Unit,
    hoverDate: MutableState<LocalDate?>,
) {
    // The paddings are converted from dp to pixels, so the layout works in the same units as the
    // pointer positions.
    val leftPad = with(density) { 28.dp.toPx() }
    val rightPad = with(density) { 8.dp.toPx() }
    val topPad = with(density) { 8.dp.toPx() }
    val bottomPad = with(density) { 24.dp.toPx() }
    val notesStripPad = with(density) { 14.dp.toPx() }

    val layout = ChartLayout(
        leftPad = leftPad,
        rightPad = rightPad,
        topPad = topPad,
        bottomPad = bottomPad,
        notesStripPad = notesStripPad,
        width = size.width.toFloat(),
        height = size.height.toFloat(),
        rangeStart = rangeStart,
        daysSpan = daysSpan,
    )

    val down = awaitFirstDown()
    hoverDate.value = layout.dateForX(down.position.x)
    // Consuming each change keeps other handlers from also acting on the drag.
    down.consume()

    var event = awaitPointerEvent()
    while (true) {
        // An event with no changes ends the gesture without reporting a date.
        val change = event.changes.firstOrNull() ?: return
        if (!change.pressed) break
        hoverDate.value = layout.dateForX(change.position.x)
        change.consume()
        event = awaitPointerEvent()
    }

    val releasedAt = hoverDate.value
    // Clearing the hover before the callback removes the highlight even when the date is not
    // reported.
    hoverDate.value = null
    // dateForX can return days up to rangeStart plus daysSpan, so a day after rangeEnd can be
    // hovered but is never selected.
    if (releasedAt != null && releasedAt <= rangeEnd) {
        onDateSelected(releasedAt)
    }
}
