/*
 * Draws a line chart of daily entries over a selectable date range, with three integer series, a
 * strip of notes markers and a hover cursor. ChartsScreen collects every entry from the repository
 * and keeps the chosen range in local state. It filters and sorts the entries by date and passes
 * them, with the range bounds, to LineChart. LineChart builds a ChartLayout from the canvas size
 * to map dates and values to pixels. It draws the grid, date labels, series and notes dots, then
 * overlays the day that the pointer handler writes into shared hover state.
 */
package dev.pritenix.app.ui.charts

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.pritenix.app.data.DailyEntry
import dev.pritenix.app.data.EntryRepository
import dev.pritenix.app.ui.SeriesColors
import kotlinx.datetime.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.toLocalDateTime

@Composable
fun ChartsScreen(
    contentPadding: PaddingValues,
    repository: EntryRepository,
    onDateSelected: (LocalDate) -> Unit,
) {
    // Remembered without keys, so the date is read once when the screen enters composition and is
    // reused after that.
    val today = remember { Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date }
    // Plain remember, so the selection starts at Month again whenever this composable leaves
    // composition.
    var range by remember { mutableStateOf(Range.Month) }

    // Empty until the repository flow first emits; collection follows the lifecycle, so it pauses
    // while the screen is not at least started.
    val all by repository.observeAll().collectAsStateWithLifecycle(emptyList())
    // Recomputed only when the entry list, the range or today changes, and yields the range start
    // paired with the entries to plot.
    val (rangeStart, entries) = remember(all, range, today) {
        // A range of N days includes today, so it starts N-1 days back: a 7-day range ending on
        // the 10th starts on the 4th. A null day count means there is no lower bound.
        val start = range.days?.let { today.minus(DatePeriod(days = it - 1)) }
        // Only a lower bound is applied, so entries dated after today are kept.
        val filtered = if (start != null) all.filter { it.date >= start } else all
        // An unbounded range starts at the earliest entry, or at today when there are none, so
        // rangeStart is never null.
        val s = start ?: filtered.minByOrNull { it.date }?.date ?: today
        // drawSeries relies on this order: it joins points in list order and checks adjacent items
        // for a one-day gap.
        s to filtered.sortedBy { it.date }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(contentPadding)
            .padding(16.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One chip per Range constant in declaration order; a click changes range, which
            // re-keys the remember block above.
            Range.entries.forEach { r ->
                FilterChip(
                    selected = range == r,
                    onClick = { range = r },
                    label = { Text(r.label) },
                )
            }
        }
        Spacer(Modifier.height(16.dp))
        Legend()
        Spacer(Modifier.height(8.dp))
        // The fixed height gives the Canvas bounded constraints, which its fillMaxSize needs.
        Box(Modifier.fillMaxWidth().height(280.dp)) {
            LineChart(entries, rangeStart, today, onDateSelected)
        }
        Spacer(Modifier.height(8.dp))
        // Counts the filtered entries, including any whose series values are all null.
        Text(
            "${entries.size} entries in range  ·  tap chart to open a day",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun Legend() {
    // Same order and colors as the three drawSeries calls, so the legend matches the plot.
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
        LegendDot("Mood", SeriesColors.mood)
        LegendDot("Energy", SeriesColors.energy)
        LegendDot("Outlook", SeriesColors.outlook)
    }
}

@Composable
private fun LegendDot(label: String, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(10.dp).clip(CircleShape).background(color))
        Spacer(Modifier.width(6.dp))
        Text(label, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun LineChart(
    entries: List<DailyEntry>,
    rangeStart: LocalDate,
    rangeEnd: LocalDate,
    onDateSelected: (LocalDate) -> Unit,
) {
    // Theme values are read here in composable scope because the Canvas draw lambda cannot read
    // composition locals.
    val gridColor = MaterialTheme.colorScheme.outlineVariant
    val axisLabelColor = MaterialTheme.colorScheme.onSurfaceVariant
    val hoverLineColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f)
    val labelBgColor = MaterialTheme.colorScheme.surfaceContainerHigh
    val labelTextColor = MaterialTheme.colorScheme.onSurface
    val notesDotColor = MaterialTheme.colorScheme.onSurfaceVariant
    val surfaceColor = MaterialTheme.colorScheme.surface
    // Used both by the gesture handler and to turn dp and sp into pixels while drawing.
    val density = LocalDensity.current

    // awaitChartGesture writes the hovered day into this state while a finger is down.
    val hoverState = remember { mutableStateOf<LocalDate?>(null) }
    // hoverDate is read inside the draw lambda, so a hover change only redraws the Canvas and does
    // not recompose the screen.
    val hoverDate by hoverState

    // Counts day steps, not days: a 7-day range gives 6. A one-day range gives 0, which is raised
    // to 1.
    val days = (rangeEnd.toEpochDays() - rangeStart.toEpochDays()).coerceAtLeast(1)
    // Lets the hover overlay find a day's entry without scanning; if two entries share a date,
    // associateBy keeps the later one.
    val byDate = remember(entries) { entries.associateBy { it.date } }

    // Tap or drag over the chart to preview a day; releasing opens it.
    val chartModifier = Modifier
        .fillMaxSize()
        .pointerInput(rangeStart, rangeEnd) {
            // awaitEachGesture handles one gesture at a time and waits for the next. The
            // pointerInput keys restart the handler when either range bound changes.
            awaitEachGesture {
                awaitChartGesture(density, rangeStart, days, rangeEnd, onDateSelected, hoverState)
            }
        }

    Canvas(chartModifier) {
        with(density) {
            // Rebuilt on every draw, so the layout follows the current canvas size and range.
            val layout = ChartLayout(
                28.dp.toPx(),
                8.dp.toPx(),
                8.dp.toPx(),
                24.dp.toPx(),
                14.dp.toPx(),
                size.width,
                size.height,
                rangeStart,
                days,
            )
            // Draws nothing when the paddings leave no plot area, as on a very small canvas.
            if (layout.plotW <= 0f || layout.plotH <= 0f) return@Canvas

            // A platform Paint is needed because labels go through the native canvas; it is
            // created anew on each draw.
            val nativePaint = Paint().apply {
                color = axisLabelColor.toArgb()
                textSize = 10.sp.toPx()
                isAntiAlias = true
            }

            // Gridlines and axis labels for values 1 to 6, using the same yFor mapping as the
            // series points.
            for (v in 1..6) {
                val y = layout.yFor(v)
                drawLine(
                    color = gridColor,
                    start = Offset(layout.leftPad, y),
                    end = Offset(size.width - layout.rightPad, y),
                    strokeWidth = 0.5.dp.toPx(),
                )
                // The baseline sits 3dp below the gridline so the digit appears roughly centred on
                // it.
                drawContext.canvas.nativeCanvas.drawText(v.toString(), 4.dp.toPx(), y + 3.dp.toPx(), nativePaint)
            }

            // The start date is written in ISO form at the bottom left of the plot.
            drawContext.canvas.nativeCanvas.drawText(
                rangeStart.toString(),
                layout.leftPad,
                size.height - 6.dp.toPx(),
                nativePaint,
            )
            val endLabel = rangeEnd.toString()
            // Measuring the text right-aligns the end date against the plot's right edge.
            val labelW = nativePaint.measureText(endLabel)
            drawContext.canvas.nativeCanvas.drawText(
                endLabel,
                size.width - layout.rightPad - labelW,
                size.height - 6.dp.toPx(),
                nativePaint,
            )

            // Draws one series: a dot for each present value, plus a path that joins the values. A
            // null value resets prev, so the line breaks at that entry.
            fun drawSeries(get: (DailyEntry) -> Int?, color: Color, dotR: Float) {
                val line = Path()
                var prev: LocalDate? = null
                for (e in entries) {
                    val v = get(e)
                    if (v == null) {
                        prev = null
                        continue
                    }
                    val x = layout.xFor(e.date)
                    val y = layout.yFor(v)
                    // Separate subpaths per contiguous run.
                    val contiguous = prev != null && (e.date.toEpochDays() - prev.toEpochDays()) == 1
                    if (!contiguous) line.moveTo(x, y) else line.lineTo(x, y)
                    // The dots are drawn before the path, so the line is painted over them.
                    drawCircle(color = color, radius = dotR, center = Offset(x, y))
                    prev = e.date
                }
                // Only consecutive days are joined by the line.
                drawPath(line, color = color, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round))
            }
            // The radii shrink from series to series, so a later, smaller dot on an equal value
            // still shows over the earlier ones.
            drawSeries({ it.mood }, SeriesColors.mood, 5.dp.toPx())
            drawSeries({ it.energy }, SeriesColors.energy, 3.5.dp.toPx())
            drawSeries({ it.outlook }, SeriesColors.outlook, 2.dp.toPx())

            // Notes-present strip pinned at the bottom of the plot area.
            val dotR = 2.dp.toPx()
            // Vertical centre of the notes strip, which sits just above the bottom padding.
            val y = size.height - layout.bottomPad - layout.notesStripPad / 2f
            for (e in entries) {
                // Whitespace-only notes count as blank and get no dot.
                if (e.notes.isBlank()) continue
                drawCircle(color = notesDotColor, radius = dotR, center = Offset(layout.xFor(e.date), y))
            }

            // Scrub cursor: vertical dashed line + colored dots + date/value tooltip
            // pill at the top of the chart. Only renders when hovering inside
            // the current range.
            val hv = hoverDate
            // A hover date outside the current bounds, left over from a range change, is ignored.
            if (hv != null && hv >= rangeStart && hv <= rangeEnd) {
                val hx = layout.xFor(hv)
                drawLine(
                    color = hoverLineColor,
                    start = Offset(hx, layout.topPad),
                    end = Offset(hx, size.height - layout.bottomPad),
                    strokeWidth = 1.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 3.dp.toPx()), 0f),
                )

                // A hovered day with no entry still gets the cursor line and a "(no entry)" label.
                val entry = byDate[hv]
                if (entry != null) {
                    // Per-series marker dots sitting on each present value with a
                    // surface-colored halo for separation against the series lines.
                    val halo = 0.75.dp.toPx()
                    // Each marker is a surface-coloured circle with a smaller series-coloured
                    // circle on top, which leaves a ring of the halo width.
                    listOf(
                        Triple(entry.mood,    SeriesColors.mood,    6.5.dp.toPx()),
                        Triple(entry.energy,  SeriesColors.energy,  4.75.dp.toPx()),
                        Triple(entry.outlook, SeriesColors.outlook, 3.dp.toPx()),
                    ).forEach { (v, color, r) ->
                        if (v != null) {
                            val cy = layout.yFor(v)
                            drawCircle(color = surfaceColor, radius = r + halo, center = Offset(hx, cy))
                            drawCircle(color = color, radius = r, center = Offset(hx, cy))
                        }
                    }
                }

                // Null values appear as a dash: mood 4, no energy and outlook 5 read "M4 E– O5"
                // after the date.
                val text = if (entry != null) {
                    "$hv  M${entry.mood ?: "–"} E${entry.energy ?: "–"} O${entry.outlook ?: "–"}"
                } else {
                    "$hv  (no entry)"
                }
                // Separate paint at 11sp; its textSize also sets the pill height below.
                val pillPaint = Paint().apply {
                    color = labelTextColor.toArgb()
                    textSize = 11.sp.toPx()
                    isAntiAlias = true
                }
                val pillW = pillPaint.measureText(text)
                val pillPadH = 6.dp.toPx()
                val pillPadV = 3.dp.toPx()
                val boxW = pillW + pillPadH * 2
                val pillH = pillPaint.textSize + 2 * pillPadV
                // Centred on the cursor, then clamped so the pill stays within the plot's left and
                // right padding; near the left edge px becomes leftPad.
                val px = (hx - boxW / 2).coerceIn(layout.leftPad, size.width - layout.rightPad - boxW)
                // The pill is pinned to the top of the canvas.
                val py = 0.dp.toPx()
                drawRoundRect(
                    color = labelBgColor,
                    topLeft = Offset(px, py),
                    size = Size(boxW, pillH),
                    cornerRadius = CornerRadius(4.dp.toPx(), 4.dp.toPx()),
                )
                // The baseline is the top padding plus the text size, raised 1dp, so the text sits
                // inside the pill.
                drawContext.canvas.nativeCanvas.drawText(
                    text,
                    px + pillPadH,
                    py + pillPadV + pillPaint.textSize - 1.dp.toPx(),
                    pillPaint,
                )
            }
        }
    }
}
