/*
 * Lists the section kinds SectionItem can title; Unknown gets no title.
 */
package app.device.status

enum class Section {
    Unknown,
    Contents,
    Plugins,
    Playlists,
    Schedules,
}
