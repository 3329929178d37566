/*
 * Lists the detail menu identifiers; DetailMenuItem stores them by ordinal, so the declaration
 * order matters.
 */
package app.device.status

enum class MenuId {
    Unknown,
    Title,
    Playing,
    Licence,
    Power,
    Settings,
    Sync,
    Screenshot,
    Volume,
    Brightness,
    Interval,
    Orientation,
    BackgroundColor,
    Sizing,
    AppMode,
    Location,
    Connection,
    Modified,
    SyncTime,
    Version,
    Uptime
}
