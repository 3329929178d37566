/*
 * Parses a user summary object into total, active and pending counts, with key names taken from
 * string resources through the Context.
 */
package app.dashboard.stats

import android.content.Context
import cloud.calderio.manager.android.R
import org.json.JSONObject

class UserStats
{
    companion object {
        fun parse(context: Context, json: JSONObject?): UserStats? {
            if(json == null) return null

            val stats = UserStats()

            // Each optInt falls back to 0, so an absent key and a reported zero look the same to
            // callers.
            stats.total     = json.optInt(context.getString(R.string.key_total), 0)
            stats.active    = json.optInt(context.getString(R.string.key_active), 0)
            stats.pending   = json.optInt(context.getString(R.string.key_pending), 0)

            return stats
        }
    }

    var total       : Int? = 0
    var pending     : Int? = 0
    var active      : Int? = 0
}
