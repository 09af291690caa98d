/*
 * Chart time ranges with day counts and labels; All has none.
 */
package dev.pritenix.app.ui.charts

enum class Range(val days: Int?, val label: String) {
    Week(7, "7d"),
    Month(30, "30d"),
    Quarter(90, "90d"),
    All(null, "All"),
}
