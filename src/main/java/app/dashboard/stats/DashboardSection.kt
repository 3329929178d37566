/*
 * Dashboard sections, each paired with a fixed integer code.
 */
package app.dashboard.stats

enum class DashboardSection (val code: Int) {
    Unknown(0),
    Content(1),
    Storage(2),
    Stats(3)
}
