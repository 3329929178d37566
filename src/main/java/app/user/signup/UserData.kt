/*
 * Holds a user's name, username and email as nullable strings, which can be filled from a JSON
 * object whose keys are read from string resources.
 */
package app.user.signup

import android.content.Context
import cloud.calderio.manager.android.R
import org.json.JSONObject

class UserData {

    private var name: String? = null
    private var username: String? = null
    private var email: String? = null

    fun getName(): String? {
        return name
    }

    fun getUsername(): String? {
        return username
    }

    fun getEmail(): String? {
        return email
    }

    fun setEmail(email: String?) {
        this.email = email
    }

    fun setName(name: String?) {
        this.name = name
    }

    fun setUsername(username: String?) {
        this.username = username
    }

    companion object {
        /**
         * A null object gives a null result. Otherwise optString yields an empty string for any
         * missing key, so each field of the returned object is non-null.
         */
        fun fromJson(context: Context, jsonObject: JSONObject?): UserData? {
            if (jsonObject == null) return null
            val userData = UserData()
            userData.setName(jsonObject.optString(context.getString(R.string.key_name)))
            userData.setUsername(jsonObject.optString(context.getString(R.string.key_username)))
            userData.setEmail(jsonObject.optString(context.getString(R.string.key_email)))
            return userData
        }
    }
}
