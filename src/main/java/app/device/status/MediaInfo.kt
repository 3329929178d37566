/*
 * Holds the title, description and type of a playing item, and converts it to and from Bundles and
 * org.json objects under string-resource keys. DeviceStatus nests it under its own playing key, so
 * the title key used here does not clash with the outer status title.
 */
package app.device.status

import android.content.Context
import android.os.Bundle

import cloud.calderio.manager.android.R

import org.json.JSONObject

class MediaInfo {
    var title: String? = null
    var desc: String? = null
    var type: String? = null

    companion object MediaInfoConverter {
        /**
         * No fields are checked, so any non-null bundle gives an instance, with null for each
         * missing key.
         */
        fun fromBundle(context: Context, b: Bundle?): MediaInfo? {
            if (b != null) {
                val o = MediaInfo()
                o.title = b.getString(context.getString(R.string.key_title))
                o.desc = b.getString(context.getString(R.string.key_desc))
                o.type = b.getString(context.getString(R.string.key_type))
                return o
            }
            return null
        }

        /**
         * optString turns a missing key into an empty string, whereas fromBundle leaves it null.
         */
        fun fromJson(context: Context, j: JSONObject?): MediaInfo? {
            if (j != null) {
                val o = MediaInfo()
                o.title = j.optString(context.getString(R.string.key_title))
                o.desc = j.optString(context.getString(R.string.key_desc))
                o.type = j.optString(context.getString(R.string.key_type))

                return o
            }
            return null
        }




        /**
         * put with a null value removes the key, so null fields are left out and come back empty
         * from fromJson.
         */
        fun toJson(context: Context, o: MediaInfo?): JSONObject? {
            if (o != null) {

                val j = JSONObject()
                j.put(context.getString(R.string.key_title),  o.title)
                j.put(context.getString(R.string.key_desc),  o.desc)
                j.put(context.getString(R.string.key_type),  o.type)


                return j
            }
            return null
        }
    }

    fun toBundle(context: Context): Bundle? {
        val b = Bundle()


        b.putString(context.getString(R.string.key_title), title)
        b.putString(context.getString(R.string.key_desc), desc)
        b.putString(context.getString(R.string.key_type), type)

        return b
    }
}
