package app.model.account

import android.content.Context
import cloud.calderio.manager.android.R
import org.json.JSONObject

class UserProfile {

    var name: String? = null
    var email: String? = null

    /**
     * Static factory to create instances of [UserProfile]
     * from API.
     */

    companion object Factory {

        /**
         * Create a new instance of [UserProfile] from the passed JSON object.
         *
         * @param a_context The context to read the specifics from.
         * @param a_data The JSON object returned by server.
         * @return A new instance of parsed data as [UserProfile].
         */

        fun fromJson(a_context: Context, a_data: JSONObject?): UserProfile? {
            // A null data object yields null so callers can treat a missing payload as an error.
            return if (a_data == null)
                null
            else {
                val profile = UserProfile()
                // optString returns an empty string, not null, for an absent key, so name and
                // email are non-null here even when the server omits them.
                profile.name = a_data.optString(a_context.getString(R.string.key_name))
                profile.email = a_data.optString(a_context.getString(R.string.key_email))
                return profile
            }
        }
    }
}
