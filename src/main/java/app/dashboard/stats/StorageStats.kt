/*
 * Parses the storage section into used and total Long values plus a nested FileDetails built from
 * its details sub-object.
 */
package app.dashboard.stats

import android.content.Context
import cloud.calderio.manager.android.R
import org.json.JSONObject

class StorageStats
{
    companion object {
        fun parse(context: Context, json: JSONObject?): StorageStats? {
            if(json == null) return null

            val stats = StorageStats()

            // Read with optLong so large byte totals fit; a missing key gives 0, and a missing
            // details object leaves details null.
            stats.used      = json.optLong(context.getString(R.string.key_used), 0)
            stats.total     = json.optLong(context.getString(R.string.key_total), 0)
            stats.details   = FileDetails.parse(context, json.optJSONObject(context.getString(R.string.key_details)))

            return stats
        }
    }

    var used        : Long? = 0
    var total       : Long? = 0
    var details     : FileDetails? = null
}
