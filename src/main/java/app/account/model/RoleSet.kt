/*
 * Holds a role list and an AccountPermissions object and hands their conversion to Role and
 * AccountPermissions. In a Bundle, the roles travel as JSON text under one key and the permissions
 * as a nested Bundle.
 */
package app.account.model

import android.content.Context
import android.os.Bundle

import cloud.calderio.manager.android.R

import org.json.JSONObject

class RoleSet {

    var roles: List<Role>? = null
    var permissions: AccountPermissions? = null

    fun toBundle(context: Context) = Bundle().apply {
        // Null roles are stored as "[]", so fromBundle returns an empty list, not null.
        putString(context.getString(R.string.key_roles), Role.toJsonString(context, roles?: emptyList()))
        // An empty Bundle stands in for null permissions; what it parses to is left to
        // AccountPermissions.
        putBundle(context.getString(R.string.key_permissions), permissions?.toBundle(context) ?: Bundle())
    }

    companion object {
        fun fromBundle(context: Context, bundle: Bundle?): RoleSet? = bundle?.let { bundle ->
            RoleSet().apply {
                // A missing key gives a null string, which listFromString maps to null roles.
                roles = Role.listFromString(context, bundle.getString(context.getString(R.string.key_roles)))
                permissions = AccountPermissions.fromBundle(context, bundle.getBundle(context.getString(R.string.key_permissions)))
            }
        }

        fun fromJson(context: Context, data: JSONObject?): RoleSet? = data?.let { map ->
            RoleSet().apply {
                roles = Role.listFromJson(context, map.optJSONArray(context.getString(R.string.key_roles)))
                permissions = AccountPermissions.fromJson(context, map.optJSONObject(context.getString(R.string.key_permissions)))
            }
        }
    }

}
