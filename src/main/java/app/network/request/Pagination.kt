/*
 * Builds a Pagination from a JSON object's next-page link; null input gives null.
 */
package app.network.request

import android.content.Context
import cloud.calderio.manager.android.R
import org.json.JSONObject

class Pagination{

    companion object PaginationParser {
        fun parse(context: Context, `object`: JSONObject?) : Pagination? {
            if(`object` == null) return null
            val pagination = Pagination()
            // optString yields an empty string when the key is absent, so next is non-null after
            // parse.
            pagination.next = `object`.optString(context.getString(R.string.key_next))
            pagination.setPrev(`object`.optString(context.getString(R.string.key_prev)))
            return pagination
        }
    }

    var next: String? = null

    // The previous page link is not kept.
    fun setPrev(prev: String?) {

    }
}
