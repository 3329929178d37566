/*
 * Holds four per-screen item counts parsed from a JSON object. fromJson returns null for a null
 * object. It reads each count under a key taken from string resources and uses 0 when the key is
 * missing or its value cannot be read as an int. The fields are nullable, but fromJson never sets
 * them to null.
 */
package app.device.status

import android.content.Context
import cloud.calderio.manager.android.R
import org.json.JSONObject

class ScreenCounts {
    var contents: Int? = 0
    var plugins: Int? = 0
    var playlists: Int? = 0
    var schedules: Int? = 0

    companion object {
        fun fromJson(context: Context, json: JSONObject?): ScreenCounts? {
            if (json == null) return null
            val counts = ScreenCounts()
            counts.contents = json.optInt(context.getString(R.string.key_contents), 0)
            counts.plugins = json.optInt(context.getString(R.string.key_plugins), 0)
            counts.playlists = json.optInt(context.getString(R.string.key_playlists), 0)
            counts.schedules = json.optInt(context.getString(R.string.key_schedules), 0)
            return counts
        }
    }
}
