package app.account.api2

import android.content.Context
import cloud.calderio.manager.android.R
import org.json.JSONObject

/**
 * The base user profile object.
 */
class UserProfile {
    var firstName: String? = null
    var lastName: String? = null
    var phone: String? = null
    var email: String? = null
    var address: String? = null
    var zip: String? = null
    var city: String? = null
    var state: String? = null
    var country: String? = null
    var photo: String? = null

    val fullName: String
        get() {
            // Missing parts are left out before trimming, so a first name of "Ann" with no last
            // name gives "Ann", and two nulls give an empty string.
            return "${firstName ?: ""} ${lastName ?: ""}".trim()
        }

    /**
     * The parser is responsible for constructing a user profile from JSON.
     */
    companion object {
        /**
         * Construct a user profile from JSON.
         *
         * @param context The context within which the call is running.
         * @param json The JSON containing the profile data.
         * @return The constructed user profile or null if the data is not valid.
         */
        fun fromJson(context: Context, json: JSONObject?): UserProfile? {
            // Handle empty data scenario.
            if (json == null)
                // Only a null object yields null; an empty object still gives a profile with all
                // fields set to empty strings.
                return null

            // Map the data elements
            val profile = UserProfile()
            profile.apply {
                // optString turns a missing key into an empty string, so every field of a parsed
                // profile is non-null even when the JSON lacks it.
                firstName = json.optString(context.getString(R.string.key_first))
                lastName = json.optString(context.getString(R.string.key_last))
                phone = json.optString(context.getString(R.string.key_phone))
                email = json.optString(context.getString(R.string.key_email))
                address = json.optString(context.getString(R.string.key_address))
                zip = json.optString(context.getString(R.string.key_zip))
                city = json.optString(context.getString(R.string.key_city))
                state = json.optString(context.getString(R.string.key_state))
                country = json.optString(context.getString(R.string.key_country))
                photo = json.optString(context.getString(R.string.key_photo))
            }
            return profile
        }
    }
}
