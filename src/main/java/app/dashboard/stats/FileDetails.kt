/*
 * Holds five Long counts keyed by file type; StorageStats.parse builds it from the storage
 * section's details sub-object, with key names taken from string resources.
 */
package app.dashboard.stats

import android.content.Context
import cloud.calderio.manager.android.R
import org.json.JSONObject

class FileDetails
{
    companion object {
        fun parse(context: Context, json: JSONObject?): FileDetails? {
            // A null object yields null, not a zero-filled instance; otherwise optLong turns each
            // missing key into 0, so {"videos":12} leaves images at 0.
            if(json == null) return null

            val details = FileDetails()

            details.videos  = json.optLong(context.getString(R.string.key_videos), 0)
            details.images  = json.optLong(context.getString(R.string.key_images), 0)
            details.audios  = json.optLong(context.getString(R.string.key_audios), 0)
            details.plugins = json.optLong(context.getString(R.string.key_plugins), 0)
            details.files   = json.optLong(context.getString(R.string.key_files), 0)

            return details
        }
    }

    // Byte counts, read as Long like the storage totals, since they can exceed the Int range.
    var videos      : Long = 0
    var images      : Long = 0
    var audios      : Long = 0
    var plugins     : Long = 0
    var files       : Long = 0
}
