/*
 * Parses a screen summary object into total, active and online counts, with key names taken from
 * string resources through the Context.
 */
package app.dashboard.stats

import android.content.Context
import cloud.calderio.manager.android.R
import org.json.JSONObject

class ScreenStats
{
    companion object {
        fun parse(context: Context, json: JSONObject?): ScreenStats? {
            if(json == null) return null

            val stats = ScreenStats()

            // optInt gives 0 for absent keys, so total, active and online are never null after
            // parse despite their Int? types.
            stats.total     = json.optInt(context.getString(R.string.key_total), 0)
            stats.active    = json.optInt(context.getString(R.string.key_active), 0)
            stats.online    = json.optInt(context.getString(R.string.key_online), 0)

            return stats
        }
    }

    var total       : Int? = 0
    var active      : Int? = 0
    var online      : Int? = 0
}
