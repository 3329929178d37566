/*
 * Categories of dashboard items, with Unknown as the first constant.
 */
package app.dashboard.stats

enum class ItemCategory {
    Unknown,
    Storage,
    Screens,
    Contents,
    Plugins,
    Playlists,
    Schedules,
    Channels,
    Users
}
