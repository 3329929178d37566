/*
 * Turns one content-count JSON object into a ContentStats with six integer counts, looking up each
 * key name in the app's string resources through the given Context.
 */
package app.dashboard.stats

import android.content.Context
import cloud.calderio.manager.android.R
import org.json.JSONObject

class ContentStats
{
    companion object {
        fun parse(context: Context, json: JSONObject?): ContentStats? {
            if(json == null) return null

            val stats = ContentStats()

            // optInt yields 0 for a missing or non-numeric key, so an absent count and a real zero
            // look alike; a value of 3.9 becomes 3.
            stats.total     = json.optInt(context.getString(R.string.key_total), 0)
            stats.videos    = json.optInt(context.getString(R.string.key_videos), 0)
            stats.images    = json.optInt(context.getString(R.string.key_images), 0)
            stats.audios    = json.optInt(context.getString(R.string.key_audios), 0)
            stats.plugins   = json.optInt(context.getString(R.string.key_plugins), 0)
            stats.websites  = json.optInt(context.getString(R.string.key_websites), 0)

            return stats
        }
    }

    // total is declared nullable, yet parse never stores null there.
    var total       : Int? = 0
    var videos      : Int = 0
    var images      : Int = 0
    var audios      : Int = 0
    var plugins     : Int = 0
    var websites    : Int = 0
}
