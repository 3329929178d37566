/*
 * Pairs the list of allowed permission names with the list of available ActionItem entries. In a
 * Bundle, allowed is stored as a string array list and available as one string built by
 * ActionItem.toJsonString. In JSON, both are read as arrays, through ActionItem.listFromJson and
 * JsonListUtils.jsonToList.
 */
package app.account.model

import android.content.Context
import android.os.Bundle
import app.http.JsonListUtils
import cloud.calderio.manager.android.R
import org.json.JSONObject

class AccountPermissions {

    var allowed : List<String>? = null
    var available : List<ActionItem>? = null

    fun toBundle(context: Context) : Bundle {

        return Bundle().apply {
            // Available actions go in as one encoded string, so fromBundle must decode them with
            // ActionItem.listFromString under the same key.
            putString(context.getString(R.string.key_available), ActionItem.toJsonString(context, available))
            // A null allowed list is stored as an empty list, so it reads back as empty rather
            // than null.
            putStringArrayList(context.getString(R.string.key_allowed), ArrayList<String>(allowed ?: emptyList()))
        }
    }

    companion object Factory {

        /**
         * Returns null only for a null bundle; a missing allowed key reads as null from
         * getStringArrayList.
         */
        fun fromBundle(context: Context, bundle: Bundle?) : AccountPermissions? {

            var permissions : AccountPermissions? = null

            if (bundle != null) {
                permissions = AccountPermissions().apply {
                    available = ActionItem.listFromString(context, bundle.getString(context.getString(R.string.key_available)))
                    allowed = bundle.getStringArrayList(context.getString(R.string.key_allowed))
                }
            }

            return permissions
        }

        /**
         * Returns null only for null json; a missing or non-array key reaches the list helpers as
         * null from optJSONArray.
         */
        fun fromJson(context: Context, json: JSONObject?) : AccountPermissions? {

            var permissions : AccountPermissions? = null

            if (json != null) {
                permissions = AccountPermissions().apply {
                    available = ActionItem.listFromJson(context, json.optJSONArray(context.getString(R.string.key_available)))
                    allowed = JsonListUtils.jsonToList(context, json.optJSONArray(context.getString(R.string.key_allowed)))
                }
            }

            return permissions
        }

    }
}
