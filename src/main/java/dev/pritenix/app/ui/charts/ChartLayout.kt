/*
 * Maps days and values to pixel positions in a chart canvas and maps an x position back to a day.
 */
package dev.pritenix.app.ui.charts

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus
import kotlin.math.roundToInt

internal data class ChartLayout(
    val leftPad: Float,
    val rightPad: Float,
    val topPad: Float,
    val bottomPad: Float,
    val notesStripPad: Float,
    val width: Float,
    val height: Float,
    val rangeStart: LocalDate,
    val daysSpan: Int,
) {
    val plotW: Float get() = width - leftPad - rightPad
    /**
     * The notes strip is kept below the plot, under the bottom padding.
     */
    val plotH: Float get() = height - topPad - bottomPad - notesStripPad

    fun xFor(date: LocalDate): Float {
        val day = (date.toEpochDays() - rangeStart.toEpochDays()).toFloat()
        // With daysSpan 30, a date 15 days after rangeStart lands at leftPad plus half of plotW.
        return leftPad + (day / daysSpan) * plotW
    }

    fun yFor(value: Int): Float {
        // A value of 1 maps to the bottom of the plot and 6 maps to topPad.
        val t = (value - 1) / 5f
        return topPad + (1f - t) * plotH
    }

    // Maps an x position to the nearest day of the range, clamped to the plot area.
    fun dateForX(x: Float): LocalDate {
        val t = ((x - leftPad) / plotW).coerceIn(0f, 1f)
        // Rounding picks the nearest day, so the result lies between rangeStart and rangeStart
        // plus daysSpan.
        val offset = (t * daysSpan).roundToInt()
        return rangeStart.plus(DatePeriod(days = offset))
    }
}
