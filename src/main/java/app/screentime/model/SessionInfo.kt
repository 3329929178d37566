/*
 * Holds a session string and a size read from JSON, with keys resolved from string resources.
 * fromJson returns null for null input. Missing keys give an empty session string and a size of 0.
 */
package app.screentime.model

import android.content.Context
import cloud.calderio.manager.android.R
import org.json.JSONObject

class SessionInfo {
    var session: String? = null
    var size: Long? = 0

    companion object Factory {
        fun fromJson(ctx: Context, data: JSONObject?): SessionInfo? {
            return if (data == null) {
                null
            } else {
                val item = SessionInfo()
                item.session = data.optString(ctx.getString(R.string.key_session))
                item.size = data.optLong(ctx.getString(R.string.key_size))
                item
            }
        }
    }
}
