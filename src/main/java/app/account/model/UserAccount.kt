/*
 * Maps a user account between org.json and Bundle forms, nesting a Role and a RoleSet and handing
 * them to those classes' own converters. fromJson reads a single account, and listFromJson applies
 * it to each array entry. toBundle and fromBundle form a pair for passing an account as a Bundle.
 * getFullName builds a display name from the two name fields.
 */
package app.account.model

import android.content.Context
import android.os.Bundle

import cloud.calderio.manager.android.R

import org.json.JSONArray
import org.json.JSONObject

/**
 * UserAccount of person.
 */
class UserAccount {

    var login: String? = null
    var email: String? = null
    var firstName: String? = null
    var lastName: String? = null
    var hash: String? = null
    var role: Role? = null
    var data: RoleSet? = null
    var pending: Boolean? = false
    var modified: Long? = 0

    /**
     * Skips a name that is null or the literal text "null", which optString produces for a JSON
     * null value, then trims. For example, firstName "A" with lastName "null" gives "A", and two
     * missing names give "".
     */
    fun getFullName(): String = "${if(firstName!= null && firstName != "null")firstName else ""} ${if(lastName!= null && lastName != "null")lastName else ""}".trim()

    fun toBundle(context: Context) = Bundle().apply {
        putString(context.getString(R.string.key_login), login)
        putString(context.getString(R.string.key_email), email)
        putString(context.getString(R.string.key_firstname), firstName)
        putString(context.getString(R.string.key_lastname), lastName)
        putString(context.getString(R.string.key_hash), hash)
        // A null role or data is written as an empty Bundle. fromBundle later gets that non-null
        // Bundle and builds an object with empty fields, not null.
        putBundle(context.getString(R.string.key_role), role?.toBundle(context) ?: Bundle())
        putBundle(context.getString(R.string.key_data), data?.toBundle(context) ?: Bundle())
        putBoolean(context.getString(R.string.key_pending), pending ?: false)
        putLong(context.getString(R.string.key_modified), modified ?: 0)
    }

    companion object {
        fun fromBundle(context: Context, bundle: Bundle?): UserAccount? = bundle?.let {
            UserAccount().apply {
                login = bundle.getString(context.getString(R.string.key_login))
                email = bundle.getString(context.getString(R.string.key_email))
                firstName = bundle.getString(context.getString(R.string.key_firstname))
                lastName = bundle.getString(context.getString(R.string.key_lastname))
                hash = bundle.getString(context.getString(R.string.key_hash))
                role = Role.fromBundle(context, bundle.getBundle(context.getString(R.string.key_role)))
                data = RoleSet.fromBundle(context, bundle.getBundle(context.getString(R.string.key_data)))
                pending = bundle.getBoolean(context.getString(R.string.key_pending))
                modified = bundle.getLong(context.getString(R.string.key_modified))
            }
        }

        fun fromJson(context: Context, map: JSONObject?): UserAccount? = map?.let {
            UserAccount().apply{
                login = map.optString(context.getString(R.string.key_login))
                email = map.optString(context.getString(R.string.key_email))
                firstName = map.optString(context.getString(R.string.key_firstname))
                lastName = map.optString(context.getString(R.string.key_lastname))
                hash = map.optString(context.getString(R.string.key_hash))
                // optJSONObject returns null for a missing or non-object value, so role and data
                // can stay null on this path, unlike the Bundle path.
                role = Role.fromJson(context, map.optJSONObject(context.getString(R.string.key_role)))
                data = RoleSet.fromJson(context, map.optJSONObject(context.getString(R.string.key_data)))
                pending = map.optBoolean(context.getString(R.string.key_pending))
                modified = map.optLong(context.getString(R.string.key_modified))
            }
        }

        fun listFromJson(context: Context, list: JSONArray?): List<UserAccount>? {
            if(list == null) return null
            return mutableListOf<UserAccount>().apply {
                // Entries that are not objects give null and are left out of the result.
                for(i in 0.until(list.length())){
                    val user = fromJson(context, list.optJSONObject(i))
                    if(user != null) add(user)
                }
            }
        }
    }
}
