/*
 * Holds one screen's reported status and converts it to and from Android Bundles, org.json objects
 * and JSON array text. It also has helpers that turn a few fields into icon and label resources.
 * Every field is read and written under a key taken from string resources, so the Bundle and JSON
 * forms share key names, and renaming a key in resources changes both. The companion's readers
 * build a fresh instance for each input, and the list readers call fromJson once per element. The
 * writers mirror the readers, and the nested playing item is always handed to MediaInfo's
 * converters in both directions.
 */
package app.device.status

import android.content.Context
import android.os.Bundle

import cloud.calderio.manager.android.R

import org.json.JSONArray
import org.json.JSONObject

/**
 * A mutable record with no checks of its own. Some fields are nullable yet start non-null (0.0, 0,
 * false), so a fresh instance writes them out as values rather than leaving gaps.
 */
class DeviceStatus {
    var title: String? = null
    var make: String? = null
    var model: String? = null
    var product: String? = null
    var app: String? = null
    var appVersion: String? = null
    var os: String? = null
    var osVersion: String? = null
    var mode: String? = null
    var hash: String? = null
    var interval: Int = 0
    var color: Long = 0
    var volume: Int = 0
    var brightness: Int = 0
    var orientation: Int = 0
    var state: Int = 0
    var width: Int = 0
    var height: Int = 0
    /**
     * lat and lon can only become null by direct assignment, because both readers store plain
     * doubles; toBundle writes a null here as 0.0.
     */
    var lat: Double? = 0.0
    var lon: Double? = 0.0
    var network: String? = null
    var country: String? = null
    var expiry: Long? = 0
    var accessed: Long? = 0
    var modified: Long? = 0
    /**
     * A null here is not treated as false by the helpers: getModeLabel and getScreenModeLabel pick
     * their false label only for an explicit false.
     */
    var appMode: Boolean? = false
    var fullScreen: Boolean? = false
    var licensed: Boolean? = false
    var expired: Boolean? = false
    var online: Boolean? = false
    /**
     * Null when the input had no nested playing entry.
     */
    var playing: MediaInfo? = null

    companion object DeviceStatusConverter {
        /**
         * For missing keys, getString gives null, getInt and getLong give 0, getDouble gives 0.0
         * and getBoolean gives false. A missing number therefore cannot be told apart from a real
         * 0. A null bundle returns null.
         */
        fun fromBundle(context: Context, b: Bundle?): DeviceStatus? {
            if (b != null) {
                val o = DeviceStatus()
                o.title = b.getString(context.getString(R.string.key_title))
                o.make = b.getString(context.getString(R.string.key_make))
                o.model = b.getString(context.getString(R.string.key_model))
                o.product = b.getString(context.getString(R.string.key_product))
                o.app = b.getString(context.getString(R.string.key_app))
                o.appVersion = b.getString(context.getString(R.string.key_appver))
                o.os = b.getString(context.getString(R.string.key_os))
                o.osVersion = b.getString(context.getString(R.string.key_osver))
                o.mode = b.getString(context.getString(R.string.key_mode))
                o.hash = b.getString(context.getString(R.string.key_hash))
                o.interval = b.getInt(context.getString(R.string.key_interval))
                o.color = b.getLong(context.getString(R.string.key_color))
                o.volume = b.getInt(context.getString(R.string.key_volume))
                o.brightness = b.getInt(context.getString(R.string.key_brightness))
                o.orientation = b.getInt(context.getString(R.string.key_orientation))
                o.state = b.getInt(context.getString(R.string.key_state))
                o.width = b.getInt(context.getString(R.string.key_width))
                o.height = b.getInt(context.getString(R.string.key_height))
                o.lat = b.getDouble(context.getString(R.string.key_lat))
                o.lon = b.getDouble(context.getString(R.string.key_lon))
                o.network = b.getString(context.getString(R.string.key_network))
                o.country = b.getString(context.getString(R.string.key_country))
                o.expiry = b.getLong(context.getString(R.string.key_expiry))
                o.accessed = b.getLong(context.getString(R.string.key_accessed))
                o.modified = b.getLong(context.getString(R.string.key_modified))
                o.licensed = b.getBoolean(context.getString(R.string.key_licenced))
                o.expired = b.getBoolean(context.getString(R.string.key_expired))
                o.online = b.getBoolean(context.getString(R.string.key_online))
                o.appMode = b.getBoolean(context.getString(R.string.key_appmode))
                o.fullScreen = b.getBoolean(context.getString(R.string.key_fullscreen))
                // If the nested bundle is absent, getBundle returns null and MediaInfo.fromBundle
                // passes that null through, so playing stays null.
                o.playing = MediaInfo.fromBundle(context, b.getBundle(context.getString(R.string.key_playing)))
                // Only a status with both a title and a hash is accepted
                if (!o.title.isNullOrEmpty() && !o.hash.isNullOrEmpty()) {
                    return o
                }
            }
            return null
        }

        /**
         * Unlike fromBundle, this returns an instance for any non-null object, with no title or
         * hash check. optString turns a missing key into an empty string rather than null, so such
         * a status would be rejected by fromBundle but is kept here. Missing or uncoercible
         * numbers and booleans read as 0 or false.
         */
        fun fromJson(context: Context, j: JSONObject?): DeviceStatus? {
            if (j != null) {
                val o = DeviceStatus()
                o.title = j.optString(context.getString(R.string.key_title))
                o.make = j.optString(context.getString(R.string.key_make))
                o.model = j.optString(context.getString(R.string.key_model))
                o.product = j.optString(context.getString(R.string.key_product))
                o.app = j.optString(context.getString(R.string.key_app))
                o.appVersion = j.optString(context.getString(R.string.key_appver))
                o.os = j.optString(context.getString(R.string.key_os))
                o.osVersion = j.optString(context.getString(R.string.key_osver))
                o.mode = j.optString(context.getString(R.string.key_mode))
                o.hash = j.optString(context.getString(R.string.key_hash))
                o.interval = j.optInt(context.getString(R.string.key_interval))
                o.color = j.optLong(context.getString(R.string.key_color))
                o.volume = j.optInt(context.getString(R.string.key_volume))
                o.brightness = j.optInt(context.getString(R.string.key_brightness))
                o.orientation = j.optInt(context.getString(R.string.key_orientation))
                o.state = j.optInt(context.getString(R.string.key_state))
                o.width = j.optInt(context.getString(R.string.key_width))
                o.height = j.optInt(context.getString(R.string.key_height))
                // A screen with no known location has no latitude or longitude; like the fields'
                // defaults, it reads as 0.
                o.lat = j.optDouble(context.getString(R.string.key_lat), 0.0)
                // The explicit 0.0 fallback matters because the one-argument optDouble returns NaN
                // for a missing key.
                o.lon = j.optDouble(context.getString(R.string.key_lon), 0.0)
                o.network = j.optString(context.getString(R.string.key_network))
                o.country = j.optString(context.getString(R.string.key_country))
                o.expiry = j.optLong(context.getString(R.string.key_expiry))
                o.accessed = j.optLong(context.getString(R.string.key_accessed))
                o.modified = j.optLong(context.getString(R.string.key_modified))
                o.licensed = j.optBoolean(context.getString(R.string.key_licenced))
                o.expired = j.optBoolean(context.getString(R.string.key_expired))
                o.online = j.optBoolean(context.getString(R.string.key_online))
                o.appMode = j.optBoolean(context.getString(R.string.key_appmode))
                o.fullScreen = j.optBoolean(context.getString(R.string.key_fullscreen))

                // optJSONObject gives null both when the key is missing and when its value is not
                // an object; in either case playing ends up null.
                o.playing = MediaInfo.fromJson(context, j.optJSONObject(context.getString(R.string.key_playing)))


                return o
            }
            return null
        }

        /**
         * Walks the array by index. Any element that is not a JSON object makes optJSONObject
         * return null, and fromJson then returns null, so that element is dropped. For example,
         * [{...}, 7, {...}] yields two statuses. A null array returns null, and an empty array
         * returns an empty list.
         */
        fun listFromJson(context: Context, a: JSONArray?): List<DeviceStatus?>? {
            if (a != null) {
                val l: MutableList<DeviceStatus?> = ArrayList()
                var i = 0
                val n = a.length()
                while (i < n) {
                    val o = fromJson(context, a.optJSONObject(i))
                    if (o != null) {
                        l.add(o)
                    }
                    ++i
                }
                return l
            }
            return null
        }

        /**
         * Returns null for null input and for any parse or conversion failure.
         */
        fun listFromString(context: Context, data: String?): List<DeviceStatus?>? {
            if (data != null) {
                try {
                    // The JSONArray constructor throws for text that is not a JSON array,
                    // including valid JSON of another shape such as {}.
                    return listFromJson(context, JSONArray(data))
                } catch (ignored: Exception) {
                }
            }
            return null
        }


        /**
         * Each output slot is set at the same index as its input, so positions line up. A null
         * element makes toJson return null, and that slot holds a JSON null.
         */
        fun toJsonArray(context: Context, l: List<DeviceStatus?>?): JSONArray? {
            if (l != null) {
                val a = JSONArray()
                var i = 0
                val n = l.size
                while (i < n) {
                    a.put(i, toJson(context, l.get(i)))
                    ++i
                }
                return a
            }
            return null
        }

        /**
         * JSONObject.put with a null value removes the key, so null strings and a null playing are
         * simply left out. Read back through fromJson, a left-out string becomes an empty string
         * and a left-out playing becomes null. For example, a null hash produces no hash key and
         * comes back as an empty hash.
         */
        fun toJson(context: Context, o: DeviceStatus?): JSONObject? {
            if (o != null) {
                val j = JSONObject()
                j.put(context.getString(R.string.key_title), o.title)
                j.put(context.getString(R.string.key_make), o.make)
                j.put(context.getString(R.string.key_model), o.model)
                j.put(context.getString(R.string.key_product), o.product)
                j.put(context.getString(R.string.key_app), o.app)
                j.put(context.getString(R.string.key_appver), o.appVersion)
                j.put(context.getString(R.string.key_os), o.os)
                j.put(context.getString(R.string.key_osver), o.osVersion)
                j.put(context.getString(R.string.key_hash), o.hash)
                j.put(context.getString(R.string.key_mode), o.mode)
                j.put(context.getString(R.string.key_interval), o.interval)
                j.put(context.getString(R.string.key_color), o.color)
                j.put(context.getString(R.string.key_volume), o.volume)
                j.put(context.getString(R.string.key_brightness), o.brightness)
                j.put(context.getString(R.string.key_orientation), o.orientation)
                j.put(context.getString(R.string.key_state), o.state)
                j.put(context.getString(R.string.key_width), o.width)
                j.put(context.getString(R.string.key_height), o.height)
                // lat and lon are boxed Doubles and go through put's Object overload. A null
                // leaves the key out, and fromJson then reads it as 0.0.
                j.put(context.getString(R.string.key_lat), o.lat)
                j.put(context.getString(R.string.key_lon), o.lon)
                j.put(context.getString(R.string.key_network), o.network)
                j.put(context.getString(R.string.key_country), o.country)
                j.put(context.getString(R.string.key_expiry), o.expiry)
                j.put(context.getString(R.string.key_accessed), o.accessed)
                j.put(context.getString(R.string.key_modified), o.modified)
                j.put(context.getString(R.string.key_licenced), o.licensed)
                j.put(context.getString(R.string.key_expired), o.expired)
                j.put(context.getString(R.string.key_online), o.online)
                j.put(context.getString(R.string.key_appmode), o.appMode)
                j.put(context.getString(R.string.key_fullscreen), o.fullScreen)
                j.put(context.getString(R.string.key_playing), MediaInfo.toJson(context, o.playing))
                return j
            }
            return null
        }

        /**
         * Returns null only for a null list; an empty list gives the text of an empty array.
         */
        fun toJsonString(context: Context, l: List<DeviceStatus?>?): String? {
            if (l != null) {
                val j = toJsonArray(context, l)
                if (j != null) {
                    return j.toString()
                }
            }
            return null
        }
    }

    /**
     * Always returns a bundle despite the nullable type. The Bundle putters for numbers and
     * booleans need non-null values, so nullable fields are written as 0, 0.0 or false, and
     * fromBundle reads those back as values, not null. Reading this bundle with fromBundle returns
     * null if title or hash is null or empty.
     */
    fun toBundle(context: Context): Bundle? {
        val b = Bundle()
        b.putString(context.getString(R.string.key_title), title)
        b.putString(context.getString(R.string.key_make), make)
        b.putString(context.getString(R.string.key_model), model)
        b.putString(context.getString(R.string.key_product), product)
        b.putString(context.getString(R.string.key_app), app)
        b.putString(context.getString(R.string.key_appver), appVersion)
        b.putString(context.getString(R.string.key_os), os)
        b.putString(context.getString(R.string.key_osver), osVersion)
        b.putString(context.getString(R.string.key_hash), hash)
        b.putString(context.getString(R.string.key_mode), mode)
        b.putInt(context.getString(R.string.key_interval), interval)
        b.putLong(context.getString(R.string.key_color), color)
        b.putInt(context.getString(R.string.key_volume), volume)
        b.putInt(context.getString(R.string.key_brightness), brightness)
        b.putInt(context.getString(R.string.key_orientation), orientation)
        b.putInt(context.getString(R.string.key_state), state)
        b.putInt(context.getString(R.string.key_width), width)
        b.putInt(context.getString(R.string.key_height), height)
        b.putDouble(context.getString(R.string.key_lat), lat ?: 0.0)
        b.putDouble(context.getString(R.string.key_lon), lon ?: 0.0)
        b.putString(context.getString(R.string.key_network), network)
        b.putString(context.getString(R.string.key_country), country)
        b.putLong(context.getString(R.string.key_expiry), expiry ?: 0)
        b.putLong(context.getString(R.string.key_accessed), accessed ?: 0L)
        b.putLong(context.getString(R.string.key_modified), modified ?: 0L)
        b.putBoolean(context.getString(R.string.key_licenced), licensed ?: false)
        b.putBoolean(context.getString(R.string.key_expired), expired ?: false)
        b.putBoolean(context.getString(R.string.key_online), online ?: false)
        b.putBoolean(context.getString(R.string.key_appmode), appMode ?: false)
        b.putBoolean(context.getString(R.string.key_fullscreen), fullScreen ?: false)
        // A null playing stores a null nested bundle, which fromBundle reads back as a null
        // playing.
        b.putBundle(context.getString(R.string.key_playing), playing?.toBundle(context))
        return b
    }




    /**
     * Compares mode with resource strings in order, and the first match wins. A null or unmatched
     * mode falls through to the same tv icon that content mode uses.
     */
    fun getIconRes(ctx: Context): Int{
        return if (mode == ctx.getString(R.string.key_content)){
            R.drawable.ic_tv_black_24dp
        } else if (mode == ctx.getString(R.string.key_playlist)){
            R.drawable.ic_playlist_play_black_24dp
        } else if (mode == ctx.getString(R.string.key_schedule)){
            R.drawable.ic_event_black_24dp
        } else if (mode == ctx.getString(R.string.key_channel)){
            R.drawable.ic_movie_black_24dp
        } else if (mode == ctx.getString(R.string.key_plugin)){
            R.drawable.ic_widgets_black_24dp
        } else {
            R.drawable.ic_tv_black_24dp
        }
    }

    /**
     * A null os never equals a resource string, so both isAndroid and isWindows return false for
     * it.
     */
    fun isAndroid(ctx: Context): Boolean{
        return os == ctx.getString(R.string.key_android)
    }

    fun isWindows(ctx: Context): Boolean{
        return os == ctx.getString(R.string.key_windows)
    }


    /**
     * Only an explicit false gives the kiosk label; true and null both give the tv label.
     */
    fun getModeLabel(ctx: Context): String{
        return if (appMode == false) ctx.getString(R.string.kiosk_mode) else ctx.getString(R.string.tv_mode)
    }

    /**
     * 0 maps to landscape, and every other value maps to portrait. For example, 1, 3 and -1 all
     * show portrait.
     */
    fun getOrientationLabel(ctx: Context): String{
        return if (orientation == 0) ctx.getString(R.string.landscape) else ctx.getString(R.string.portrait)
    }


    /**
     * As with getModeLabel, only an explicit false gives the mini screen label, and a null
     * fullScreen shows full screen.
     */
    fun getScreenModeLabel(ctx: Context): String{
        return if (fullScreen == false) ctx.getString(R.string.mini_screen) else ctx.getString(R.string.full_screen)
    }
    /**
     * 0 and 1 have labels; any other state, such as 2 or -1, shows unknown.
     */
    fun getStateLabel(ctx: Context): String{
        return when (state) {
            0 -> ctx.getString(R.string.ready)
            1 -> ctx.getString(R.string.standby)
            else -> ctx.getString(R.string.unknown)
        }
    }

}
