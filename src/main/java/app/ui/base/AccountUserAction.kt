/*
 * Lists every action a user can choose on account users, screens, content, plugins, playlists and
 * schedules. ContentMenuItem pairs one of these values with the title shown for it.
 */
package app.ui.base

enum class AccountUserAction {
    AccountUserReinvite,
    AccountUserEdit,
    AccountUserDelete,
    ScreenDetails,
    ScreenPlaying,
    ScreenSync,
    ScreenDelete,
    ScreenSet,
    ContentWebsite,
    ContentImage,
    ContentVideo,
    ContentEdit,
    ContentDelete,
    ActionAddContent,
    ActionAddPlugin,
    ActionAddPlaylist,
    ActionContentView,
    ActionPluginSettings,
    ActionPlaylistView,
    ActionEdit,
    ActionRemove,
    ActionReorder,
    PluginDelete,
    PluginEdit,
    PluginInstall,
    PluginSettings,
    PluginUninstall,
    PlaylistAddTo,
    PlaylistEdit,
    PlaylistDelete,
    ScheduleAddTo,
    ScheduleEdit,
    ScheduleDelete
}
