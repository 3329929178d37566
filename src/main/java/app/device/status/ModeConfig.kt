/*
 * Builds a ModeConfig from a JSON object in a single pass. It reads a mode string and six nested
 * objects, each found by a key taken from string resources and passed to its own type's fromJson.
 * A null input returns null. A missing nested key passes null to that fromJson, and the field
 * holds whatever it returns.
 */
package app.device.status

import android.content.Context
import app.catalog.model.AppInfo
import app.schedule.model2.Schedule
import app.screentime.model.MediaItem
import cloud.calderio.manager.android.R
import org.json.JSONObject
import playlist.model.Playlist

class ModeConfig {

    internal var mode: String? = null
    internal var availability: ScreenCounts? = null
    internal var screen: DeviceStatus? = null
    internal var content: MediaItem? = null
    internal var plugin: AppInfo? = null
    internal var playlist: Playlist? = null
    internal var schedule: Schedule? = null

    companion object Parser {
        fun parse(context: Context, obj: JSONObject?) : ModeConfig? {
            if(obj == null)
                return null

            val config = ModeConfig()

            // optString returns an empty string rather than null when the key is absent, so mode
            // is never null after parsing.
            config.mode = obj.optString(context.getString(R.string.key_mode))
            config.availability = ScreenCounts.fromJson(context, obj.optJSONObject(context.getString(R.string.key_available)))
            config.screen = DeviceStatus.fromJson(context, obj.optJSONObject(context.getString(R.string.key_screen)))
            config.content = MediaItem.fromJson(context, obj.optJSONObject(context.getString(R.string.key_content)))
            config.plugin = AppInfo.fromJson(context, obj.optJSONObject(context.getString(R.string.key_plugin)))
            config.playlist = Playlist.fromJson(context, obj.optJSONObject(context.getString(R.string.key_playlist)))
            config.schedule = Schedule.fromJson(context, obj.optJSONObject(context.getString(R.string.key_schedule)))

            return config
        }
    }
}
