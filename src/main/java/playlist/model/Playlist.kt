/*
 * Holds one playlist's fields and converts them to and from an Android Bundle and JSON. Every key
 * comes from a string resource, and the Bundle and JSON paths share the same keys, so a Bundle
 * from toBundle reads back through fromBundle with the same values. The two readers differ on
 * missing text: fromBundle leaves absent strings null, while fromJson fills them with an empty
 * string. Null numeric or boolean fields are written to a Bundle as 0 or false.
 */
package playlist.model

import android.content.Context
import android.os.Bundle
import cloud.calderio.manager.android.R
import org.json.JSONArray
import org.json.JSONObject

class Playlist {
    var name: String? = null
    var description: String? = null
    var hash: String? = null
    /**
     * The numeric and flag fields are nullable but start at 0 or false, and toBundle writes 0 or
     * false whenever they are null.
     */
    var count: Int?= 0
    var min: Int?= 0
    var max: Int?= 0
    var modified: Long?= 0
    var live: Boolean? = false

    companion object PlaylistFactory {
        /**
         * Returns null only when args is null. Absent string keys stay null, and absent numbers
         * default to 0, so a Bundle without the hash key yields a playlist whose hash is null.
         */
        fun fromBundle(context: Context, args: Bundle?): Playlist? {
            args?.let {
                val playlist = Playlist()
                playlist.name = args.getString(context.getString(R.string.key_name), null)
                playlist.description = args.getString(context.getString(R.string.key_desc), null)
                playlist.hash = args.getString(context.getString(R.string.key_hash), null)
                playlist.count = args.getInt(context.getString(R.string.key_count), 0)
                playlist.min = args.getInt(context.getString(R.string.key_min), 0)
                playlist.max = args.getInt(context.getString(R.string.key_max), 0)
                playlist.modified = args.getLong(context.getString(R.string.key_modified), 0)
                playlist.live = args.getBoolean(context.getString(R.string.key_live), false)
                return playlist
            }
            return null
        }

        /**
         * Returns null only when data is null. Absent string keys become "" rather than null, so a
         * playlist parsed here has a non-null hash even when the key is missing.
         */
        fun fromJson(context: Context, data: JSONObject?): Playlist? {
            data?.let {
                val playlist = Playlist()
                playlist.name = data.optString(context.getString(R.string.key_name), "")
                playlist.description = data.optString(context.getString(R.string.key_desc), "")
                playlist.hash = data.optString(context.getString(R.string.key_hash), "")
                playlist.count = data.optInt(context.getString(R.string.key_count), 0)
                playlist.min = data.optInt(context.getString(R.string.key_min), 0)
                playlist.max = data.optInt(context.getString(R.string.key_max), 0)
                playlist.modified = data.optLong(context.getString(R.string.key_modified), 0L)
                playlist.live = data.optBoolean(context.getString(R.string.key_live), false)
                return playlist
            }
            return null
        }

        /**
         * Entries that are not JSON objects are skipped rather than stopping the loop, so [{...},
         * 5, {...}] yields two playlists. An empty array gives an empty list, and only a null
         * array gives null.
         */
        fun listFromJson(context: Context, array: JSONArray?): List<Playlist>? {
            array?.let {
                val playlists = ArrayList<Playlist>()
                for (i in 0 until array.length()) {
                    val data = array.optJSONObject(i)
                    if(data != null) {
                        val playlist = fromJson(context, data)
                        if(playlist != null) {
                            playlists.add(playlist)
                        }
                    }
                }
                return playlists
            }
            return null
        }
    }

    /**
     * Writes every field under the same resource keys fromBundle reads, substituting 0 or false
     * for null numbers and flags.
     */
    fun toBundle(context: Context): Bundle {
        val args = Bundle()
        args.putString(context.getString(R.string.key_name), name)
        args.putString(context.getString(R.string.key_desc), description)
        args.putString(context.getString(R.string.key_hash), hash)
        args.putInt(context.getString(R.string.key_count), count ?: 0)
        args.putInt(context.getString(R.string.key_min), min ?: 0)
        args.putInt(context.getString(R.string.key_max), max ?: 0)
        args.putLong(context.getString(R.string.key_modified), modified ?: 0)
        args.putBoolean(context.getString(R.string.key_live), live ?: false)
        return args
    }
}
