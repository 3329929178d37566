/*
 * Converts Role records between org.json, plain text and Bundle forms, with key names taken from
 * string resources. The JSON list methods build on fromJson and toJson. listFromString and
 * toJsonString carry role lists through text, which is how RoleSet stores its roles inside a
 * Bundle.
 */
package app.account.model

import android.content.Context
import android.os.Bundle

import cloud.calderio.manager.android.R

import app.http.JsonListUtils

import org.json.JSONArray
import org.json.JSONObject

class Role {

    var title: String? = null
    var role: String? = null
    var permissions: List<String>? = null
    var order: Int? = 0

    /**
     * A null order is written as 0 and null permissions as an empty list, so fromBundle on a
     * Bundle made here never gives null permissions.
     */
    fun toBundle(context: Context) = Bundle().apply {
        putString(context.getString(R.string.key_title),  title)
        putString(context.getString(R.string.key_role), role)
        putStringArrayList(context.getString(R.string.key_permissions), ArrayList(permissions?: emptyList()))
        putInt(context.getString(R.string.key_order), order?:0)
    }

    companion object {
        fun fromBundle(context: Context, bundle: Bundle?): Role? = bundle?.let { bundle ->
            Role().apply {
                title = bundle.getString(context.getString(R.string.key_title))
                role = bundle.getString(context.getString(R.string.key_role))
                permissions = bundle.getStringArrayList(context.getString(R.string.key_permissions))
                order = bundle.getInt(context.getString(R.string.key_order))
            }
        }

        fun fromJson(context: Context, map: JSONObject?): Role? {
            if (map == null) return null
            return Role().apply {
                title = map.optString(context.getString(R.string.key_title))
                role = map.optString(context.getString(R.string.key_role))
                permissions = JsonListUtils.jsonToList(context, map.optJSONArray(context.getString(R.string.key_permissions)))
                order = map.optInt(context.getString(R.string.key_order))
            }
        }

        fun listFromJson(context: Context, list: JSONArray?): List<Role>? {
            if (list == null) return null
            return mutableListOf<Role>().apply {
                var index = 0
                while (index < list.length()) {
                    val role = fromJson(context, list.optJSONObject(index))
                    if (role != null) add(role)
                    index++
                }
            }
        }

        /**
         * A null argument is replaced by "{}", which is not a JSON array, so the constructor
         * throws and the result is null. Malformed text also gives null.
         */
        fun listFromString(context: Context, list: String?): List<Role>? =try{
            listFromJson(context, JSONArray(list?:"{}"))
        }catch (ex: Exception){
            null
        }

        fun toJsonArray(context: Context, list: List<Role>?): JSONArray? = list?.let {
            JSONArray().apply {
                for(i in 0.until(list.size)){
                    put(i, toJson(context, list[i]))
                }
            }
        }

        fun toJson(context: Context, item: Role?): JSONObject? = item?.let {
            JSONObject().apply {
                put(context.getString(R.string.key_title), item.title)
                put(context.getString(R.string.key_role), item.role)
                // Null permissions are written as an empty list, not dropped the way put drops
                // null strings.
                put(context.getString(R.string.key_permissions), JsonListUtils.listToJson(context, item.permissions ?: emptyList()))
                put(context.getString(R.string.key_order), item.order)
            }
        }

        /**
         * There is no try block here, unlike the ActionItem version; a null list simply gives
         * null.
         */
        fun toJsonString(context: Context, list: List<Role>?): String? = toJsonArray(context, list)?.toString()
    }

}
