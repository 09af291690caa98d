/*
 * Sealed set of navigation destinations, each identified by its route string.
 */
package dev.pritenix.app

import kotlinx.datetime.LocalDate

sealed class Route(val route: String) {
    data object Today : Route("today")
    data object Charts : Route("charts")
    data object History : Route("history")
    data object Settings : Route("settings")

    data object Editor : Route("editor/{date}") {
        /**
         * Fills the {date} placeholder with the date's toString form.
         */
        fun build(date: LocalDate) = "editor/$date"
    }
}
