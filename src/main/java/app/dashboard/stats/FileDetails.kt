package app.dashboard.stats

import android.content.Context
import cloud.calderio.manager.android.R
import org.json.JSONObject

class FileDetails
{
    companion object {
        /**
         * Null input gives null; each count defaults to zero, so an empty object yields all zeros.
         */
        fun parse(context: Context, json: JSONObject?): FileDetails? {
            if(json == null) return null

            val details = FileDetails()

            details.videos  = json.optInt(context.getString(R.string.key_videos), 0)
            details.images  = json.optInt(context.getString(R.string.key_images), 0)
            details.audios  = json.optInt(context.getString(R.string.key_audios), 0)
            details.plugins = json.optInt(context.getString(R.string.key_plugins), 0)
            // The files count is read from its own key, not summed from the other counts.
            details.files   = json.optInt(context.getString(R.string.key_files), 0)

            return details
        }
    }

    // Declared nullable, yet parse always assigns an integer to these fields.
    var videos      : Int? = 0
    var images      : Int? = 0
    var audios      : Int? = 0
    var plugins     : Int? = 0
    var files       : Int? = 0
}
