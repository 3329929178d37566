/*
 * Parses a plugin summary object into owned, pending and installed counts, with key names taken
 * from string resources through the Context.
 */
package app.dashboard.stats

import android.content.Context
import cloud.calderio.manager.android.R
import org.json.JSONObject

class PluginStats
{
    companion object {
        fun parse(context: Context, json: JSONObject?): PluginStats? {
            if(json == null) return null

            val stats = PluginStats()

            // A missing or non-numeric key reads as 0 through optInt, so the nullable fields are
            // never null after parse.
            stats.owned     = json.optInt(context.getString(R.string.key_owned), 0)
            stats.pending   = json.optInt(context.getString(R.string.key_pending), 0)
            stats.installed = json.optInt(context.getString(R.string.key_installed), 0)

            return stats
        }
    }

    var owned       : Int? = 0
    var pending         : Int? = 0
    var installed       : Int? = 0
}
