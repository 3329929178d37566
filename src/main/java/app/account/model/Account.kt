/*
 * Holds one account's profile fields, licence, storage usage, plan, role and permissions, and
 * converts them to and from an Android Bundle and from a JSON object. Every key is read from a
 * string resource, so a field uses the same key name in a Bundle as in JSON. Nested objects are
 * passed to their own toBundle, fromBundle and fromJson functions. listFromJson builds a list by
 * calling fromJson on each element, and describeLicence turns the licence's month and year counts
 * into localized text.
 */
package app.account.model

import android.content.Context
import android.os.Bundle
import app.http.JsonListUtils
import cloud.calderio.manager.android.R
import org.json.JSONArray
import org.json.JSONObject

/**
 * All fields are mutable and nullable, so a parsed Account can lack any of them; only owned and
 * modified start with non-null defaults.
 */
class Account {

    var hash : String? = null
    var name : String? = null
    var description : String? = null
    var type : String? = null
    var phone : String? = null
    var email : String? = null
    var address : String? = null
    var zip : String? = null
    var city : String? = null
    var state : String? = null
    var country : String? = null
    var photo : String? = null
    var licence: AccountLicence? = null
    var storage : UsageStats? = null
    var plan : Product? = null
    var role : Role? = null
    var permissions: List<String>? = null
    /**
     * owned and modified are nullable but toBundle writes false and 0 in place of null, so after a
     * Bundle round trip they are never null.
     */
    var owned: Boolean? = false
    var modified: Long? = 0L

    /**
     * Needs a Context only to resolve the resource keys, which must match the ones fromBundle
     * reads. A null nested object is stored as a null Bundle under its key;
     * AccountLicence.fromBundle gives null for that.
     */
    fun toBundle(context: Context) : Bundle {

        return Bundle().apply {
            putString(context.getString(R.string.key_hash), hash)
            putString(context.getString(R.string.key_name), name)
            putString(context.getString(R.string.key_desc), description)
            putString(context.getString(R.string.key_type), type)
            putString(context.getString(R.string.key_phone), phone)
            putString(context.getString(R.string.key_email), email)
            putString(context.getString(R.string.key_address), address)
            putString(context.getString(R.string.key_zip), zip)
            putString(context.getString(R.string.key_city), city)
            putString(context.getString(R.string.key_state), state)
            putString(context.getString(R.string.key_country), country)
            putString(context.getString(R.string.key_photo), photo)
            putBundle(context.getString(R.string.key_plan), plan?.toBundle(context))
            putBundle(context.getString(R.string.key_licence), licence?.toBundle(context))
            putBundle(context.getString(R.string.key_storage), storage?.toBundle(context))
            putBundle(context.getString(R.string.key_role), role?.toBundle(context))
            // A null permissions list is written as an empty list, so fromBundle reads it back as
            // empty rather than null.
            putStringArrayList(context.getString(R.string.key_permissions), ArrayList<String>(permissions ?: emptyList()))
            putBoolean(context.getString(R.string.key_owned), owned ?: false)
            putLong(context.getString(R.string.key_modified), modified ?: 0L)
        }
    }

    companion object Factory {

        /**
         * Returns null only when bundle is null. A missing string key reads as null, a missing
         * boolean as false and a missing long as 0.
         */
        fun fromBundle(context: Context, bundle: Bundle?): Account? {

            var account: Account? = null

            if (bundle != null) {

                account = Account().apply {
                    hash = bundle.getString(context.getString(R.string.key_hash))
                    name = bundle.getString(context.getString(R.string.key_name))
                    description = bundle.getString(context.getString(R.string.key_desc))
                    type = bundle.getString(context.getString(R.string.key_type))
                    phone = bundle.getString(context.getString(R.string.key_phone))
                    email = bundle.getString(context.getString(R.string.key_email))
                    address = bundle.getString(context.getString(R.string.key_address))
                    zip = bundle.getString(context.getString(R.string.key_zip))
                    city = bundle.getString(context.getString(R.string.key_city))
                    state = bundle.getString(context.getString(R.string.key_state))
                    country = bundle.getString(context.getString(R.string.key_country))
                    photo = bundle.getString(context.getString(R.string.key_photo))
                    plan = Product.fromBundle(context, bundle.getBundle(context.getString(R.string.key_plan)))
                    licence = AccountLicence.fromBundle(context, bundle.getBundle(context.getString(R.string.key_licence)))
                    storage = UsageStats.fromBundle(context, bundle.getBundle(context.getString(R.string.key_storage)))
                    role = Role.fromBundle(context, bundle.getBundle(context.getString(R.string.key_role)))
                    permissions = bundle.getStringArrayList(context.getString(R.string.key_permissions))
                    owned = bundle.getBoolean(context.getString(R.string.key_owned))
                    modified = bundle.getLong(context.getString(R.string.key_modified))
                }
            }

            return account
        }

        /**
         * Returns null only when json is null. Unlike fromBundle, a missing text key gives an
         * empty string from optString, not null. A missing nested key, or one that is not an
         * object, gives null from optJSONObject and is passed to the nested factory as null.
         */
        fun fromJson(context: Context, json: JSONObject?): Account? {

            var account: Account? = null

            if (json != null) {
                account = Account().apply {
                    hash = json.optString(context.getString(R.string.key_hash))
                    name = json.optString(context.getString(R.string.key_name))
                    description = json.optString(context.getString(R.string.key_desc))
                    type = json.optString(context.getString(R.string.key_type))
                    phone = json.optString(context.getString(R.string.key_phone))
                    email = json.optString(context.getString(R.string.key_email))
                    address = json.optString(context.getString(R.string.key_address))
                    zip = json.optString(context.getString(R.string.key_zip))
                    city = json.optString(context.getString(R.string.key_city))
                    state = json.optString(context.getString(R.string.key_state))
                    country = json.optString(context.getString(R.string.key_country))
                    photo = json.optString(context.getString(R.string.key_photo))
                    plan = Product.fromJson(context, json.optJSONObject(context.getString(R.string.key_plan)))
                    licence = AccountLicence.fromJson(context, json.optJSONObject(context.getString(R.string.key_licence)))
                    storage = UsageStats.fromJson(context, json.optJSONObject(context.getString(R.string.key_storage)))
                    role = Role.fromJson(context, json.optJSONObject(context.getString(R.string.key_role)))
                    permissions = JsonListUtils.jsonToList(context, json.optJSONArray(context.getString(R.string.key_permissions)))
                    // optBoolean and optLong give false and 0 when the key is missing.
                    owned = json.optBoolean(context.getString(R.string.key_owned))
                    modified = json.optLong(context.getString(R.string.key_modified))
                }
            }

            return account
        }

        /**
         * Returns null for a null array and a possibly empty list otherwise. An element that is
         * not a JSON object gets null from optJSONObject, so fromJson returns null for it and it
         * is skipped; the list can then be shorter than the array.
         */
        fun listFromJson(context: Context, json: JSONArray?): List<Account>? {

            var list : MutableList<Account>? = null
            if (json != null) {
                list = mutableListOf()
                val length = json.length()
                // For an empty array the range is 0..-1, which runs no iterations.
                for (i in 0..length.minus(1)) {
                    val item = fromJson(context, json.optJSONObject(i))
                    if (item != null) {
                        list.add(item)
                    }
                }
            }

            return list
        }


        /**
         * Builds a count-and-unit entry for months and then for years, joins them with ", " and
         * inserts the result into format_available. Example: months 1, years 2, full false gives
         * entries from format_d_s with (1, mon) and (2, yrs), joined in that order. full picks the
         * long unit words instead of the short ones.
         */
        fun describeLicence(context: Context, account: Account?, full: Boolean = false) : String {

            if (account != null) {

                // A missing licence, or a null count, is treated as 0, which produces no entry for
                // that unit.
                val months = account.licence?.months ?: 0
                val years = account.licence?.years ?: 0

                val items = mutableListOf<String>()

                // Only positive counts produce an entry; the plural unit is used for every count
                // other than 1.
                if (months > 0) {
                    items.add(String.format(context.getString(R.string.format_d_s), months,
                        context.getString(if (months != 1) {if(full) R.string.months else R.string.mons} else {if(full) R.string.month else R.string.mon })))
                }

                if (years > 0) {
                    items.add(String.format(context.getString(R.string.format_d_s), years,
                        context.getString(if (years != 1) {if(full) R.string.years else R.string.yrs} else {if(full) R.string.year else R.string.yr})))
                }

                // With no entries (null account, null licence or both counts at most 0) this is
                // skipped and the no-licence text below is returned.
                if (items.size > 0) {
                    val options = items.joinToString(", ")
                    return String.format(context.getString(R.string.format_available), options)
                }
            }

            return context.getString(if (full) R.string.no_licence_available else R.string.no_licence)
        }
    }
}
