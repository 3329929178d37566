/*
 * Holds the user data returned after login and builds it from a JSON object whose key names are
 * read from string resources, which is why parse needs a Context. parse returns null only for a
 * null object. For any other object each string field is set with optString, which gives an empty
 * string rather than null for a missing key, and the accounts list is built by
 * Account.listFromJson.
 */
package app.login.api

import android.content.Context
import app.account.model.Account
import cloud.calderio.manager.android.R
import org.json.JSONObject

class UserInfo {

    var name: String? = null
    var username: String? = null
    var email: String? = null
    var hash: String? = null
    var token: String? = null
    var accounts: List<Account>? = null

    companion object Factory {
        fun parse(context: Context, jsonObject: JSONObject?): UserInfo? {
            if (jsonObject == null) return null
            val userInfo = UserInfo()
            userInfo.name = jsonObject.optString(context.getString(R.string.key_name))
            userInfo.username = jsonObject.optString(context.getString(R.string.key_username))
            userInfo.email = jsonObject.optString(context.getString(R.string.key_email))
            userInfo.hash = jsonObject.optString(context.getString(R.string.key_hash))
            userInfo.token = jsonObject.optString(context.getString(R.string.key_token))
            // optJSONArray gives null when the key is absent or is not an array, and listFromJson
            // receives that as is.
            userInfo.accounts = Account.listFromJson(context, jsonObject.optJSONArray(context.getString(R.string.key_accounts)))
            return userInfo
        }
    }
}
