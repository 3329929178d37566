/*
 * Parses a playlist summary object into total, active and actions counts, with key names taken
 * from string resources through the Context.
 */
package app.dashboard.stats

import android.content.Context
import cloud.calderio.manager.android.R
import org.json.JSONObject

class PlaylistStats
{
    companion object {
        fun parse(context: Context, json: JSONObject?): PlaylistStats? {
            if(json == null) return null

            val stats = PlaylistStats()

            // The fields are nullable, but parse always stores an Int here, 0 when a key is
            // missing or non-numeric.
            stats.total     = json.optInt(context.getString(R.string.key_total), 0)
            stats.active    = json.optInt(context.getString(R.string.key_active), 0)
            stats.actions    = json.optInt(context.getString(R.string.key_actions), 0)

            return stats
        }
    }

    var total       : Int? = 0
    var active      : Int? = 0
    var actions      : Int? = 0
}
