/*
 * Builds the whole dashboard from one JSON object by handing each named sub-object to its own
 * parser: the profile to UserProfile.fromJson and the seven stats sections to their parse methods.
 * Sections are read independently, so one missing stats section leaves only that field null while
 * the rest still fill in.
 */
package app.dashboard.stats

import android.content.Context
import app.account.api2.UserProfile
import cloud.calderio.manager.android.R
import org.json.JSONObject

class DashboardData
{
    companion object {
        fun parse(context: Context, json: JSONObject?): DashboardData? {
            if(json == null) return null

            val data = DashboardData()

            // optJSONObject gives null when the key is absent or not an object; each stats parse
            // then returns null, so callers must null-check every field.
            data.profile    = UserProfile.fromJson(context, json.optJSONObject(context.getString(R.string.key_profile)))
            data.storage    = StorageStats.parse(context, json.optJSONObject(context.getString(R.string.key_storage)))
            data.screens    = ScreenStats.parse(context, json.optJSONObject(context.getString(R.string.key_screens)))
            data.users      = UserStats.parse(context, json.optJSONObject(context.getString(R.string.key_users)))
            data.contents   = ContentStats.parse(context, json.optJSONObject(context.getString(R.string.key_contents)))
            data.plugins    = PluginStats.parse(context, json.optJSONObject(context.getString(R.string.key_plugins)))
            data.playlists  = PlaylistStats.parse(context, json.optJSONObject(context.getString(R.string.key_playlists)))
            data.schedules  = ScheduleStats.parse(context, json.optJSONObject(context.getString(R.string.key_schedules)))

            return data
        }
    }

    var profile     : UserProfile?   = null
    var storage     : StorageStats?  = null
    var screens     : ScreenStats?   = null
    var users       : UserStats?     = null
    var contents    : ContentStats?  = null
    var plugins     : PluginStats?   = null
    var playlists   : PlaylistStats? = null
    var schedules   : ScheduleStats? = null
}
