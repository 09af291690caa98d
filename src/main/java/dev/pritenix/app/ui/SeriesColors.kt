/*
 * Fixed opaque colors for the mood, energy and outlook chart series.
 */
package dev.pritenix.app.ui

import androidx.compose.ui.graphics.Color

object SeriesColors {
    val mood    = Color(0xFF1F6FEB)
    val energy  = Color(0xFFE36209)
    val outlook = Color(0xFF2DA44E)
}
