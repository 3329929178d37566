/*
 * A plain data holder for a schedule, converted to and from an Android Bundle and parsed from
 * org.json objects and arrays. Every key is read from a string resource through the supplied
 * Context, so the same keys are used for writing and reading a Bundle and for JSON parsing.
 * Nullable fields are replaced with 0, 0L or false on the way out, and missing keys come back as
 * those same defaults.
 */
package app.schedule.model2

import android.content.Context
import android.os.Bundle
import cloud.calderio.manager.android.R
import org.json.JSONArray
import org.json.JSONObject

/**
 * A schedule object
 */
class Schedule
{
    var name: String? = null
    var desc: String? = null

    // Callers treat a null hash as a schedule that has not been saved yet.
    var hash: String? = null
    var count: Int? = 0
    var min: Int? = 0
    var max: Int? = 0

	var modified: Long? = 0L
    var live: Boolean? = false

    // Null numeric and boolean fields are stored as 0, 0L or false, so a round trip through
    // fromBundle never restores them as null, while null strings stay null.
    fun toBundle(context: Context): Bundle{
        val bundle = Bundle()
        bundle.putString(context.getString(R.string.key_name), name)
        bundle.putString(context.getString(R.string.key_desc), desc)
        bundle.putString(context.getString(R.string.key_hash), hash)
        bundle.putInt(context.getString(R.string.key_count), count?:0)
        bundle.putInt(context.getString(R.string.key_min), min?:0)
        bundle.putInt(context.getString(R.string.key_max), max?:0)
		bundle.putLong(context.getString(R.string.key_modified), modified?:0L)
        bundle.putBoolean(context.getString(R.string.key_live), live?:false)
        return bundle
    }

    companion object{
        /**
         * Returns null only for a null bundle; absent string keys give null fields, and absent
         * numeric or boolean keys give 0, 0L or false.
         */
        fun fromBundle(context: Context, bundle: Bundle?): Schedule?{
            if (bundle != null){
                val item = Schedule()
                item.name = bundle.getString(context.getString(R.string.key_name), null)
                item.desc = bundle.getString(context.getString(R.string.key_desc), null)
                item.hash = bundle.getString(context.getString(R.string.key_hash), null)
                item.count = bundle.getInt(context.getString(R.string.key_count), 0)
                item.min = bundle.getInt(context.getString(R.string.key_min), 0)
                item.max = bundle.getInt(context.getString(R.string.key_max), 0)
				item.modified = bundle.getLong(context.getString(R.string.key_modified), 0L)
                item.live = bundle.getBoolean(context.getString(R.string.key_live), false)
                return item
            }
            return null
        }

        /**
         * Unlike fromBundle, the opt getters return empty strings, 0, 0L or false for missing
         * keys, so name, desc and hash are never null here.
         */
        fun fromJson(context: Context, json: JSONObject?): Schedule?{
            if (json != null){
                val item = Schedule()
                item.name = json.optString(context.getString(R.string.key_name))
                item.desc = json.optString(context.getString(R.string.key_desc))
                item.hash = json.optString(context.getString(R.string.key_hash))
                item.count = json.optInt(context.getString(R.string.key_count))
                item.min = json.optInt(context.getString(R.string.key_min))
                item.max = json.optInt(context.getString(R.string.key_max))
				item.modified = json.optLong(context.getString(R.string.key_modified))
                item.live = json.optBoolean(context.getString(R.string.key_live))
                return item
            }
            return null
        }

        /**
         * Entries that are not JSON objects make optJSONObject return null and are skipped, so
         * [obj, 5, obj] yields two schedules; an empty array gives an empty list, and only a null
         * array gives null.
         */
        fun listFromJson(context: Context, json: JSONArray?): List<Schedule>?{
            if (json != null){
                val list = ArrayList<Schedule>()
                for (i in 0 until json.length()){
                    fromJson(context, json.optJSONObject(i))?.let{
                        list.add(it)
                    }
                }
                return list
            }
            return null
        }
    }
}
