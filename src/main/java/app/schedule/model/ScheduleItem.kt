/*
 * Holds one schedule entry and converts it to and from org.json objects and Android Bundles,
 * looking up every key from string resources, so each conversion needs a Context. Nested content,
 * plugin and playlist are handed to the MediaItem, AppInfo and Playlist converters, which receive
 * whatever nested object or bundle was found, null included. fromJsonArray parses each array
 * element with fromJson and keeps only the non-null results. Missing values come back differently
 * on each path: JSON strings become empty while Bundle strings stay null, and both readers give 0
 * for absent numbers, even for start and stop, whose own default is -1.
 */
package app.schedule.model

import android.content.Context
import android.os.Bundle
import app.catalog.model.AppInfo
import app.screentime.model.MediaItem
import cloud.calderio.manager.android.R
import org.json.JSONArray
import org.json.JSONObject
import playlist.model.Playlist

class ScheduleItem {

    var item: String ? = null

    var type: String? = null

    var hash: String? = null

    var container: String? = null

    var frequency: String? = null

    var interval: Int? = 0

    /**
     * A new instance starts at -1 here, and toBundle also writes -1 for a null value, but fromJson
     * and fromBundle return 0 when the key is absent.
     */
    var start: Long? = -1

    var stop: Long? = -1

    var data: String? = null

    var position: Int? = 0

    var duration: Int? = 0

    var transition: String? = null

    var modified: Int? = 0

    var content: MediaItem? = null

    var plugin: AppInfo? = null

    var playlist: Playlist? = null

    fun toBundle(context: Context): Bundle {
        val bundle = Bundle()
        bundle.putString(context.getString(R.string.key_item), item)
        bundle.putString(context.getString(R.string.key_type), type)
        bundle.putString(context.getString(R.string.key_hash), hash)
        bundle.putString(context.getString(R.string.key_container), container)
        bundle.putString(context.getString(R.string.key_frequency), frequency)
        // Bundle primitive puts need non-null values, so null numbers are stored as defaults; for
        // example, stop = null is written as -1 and reads back as -1.
        bundle.putInt(context.getString(R.string.key_interval), interval?:0)
        bundle.putLong(context.getString(R.string.key_start), start?:-1)
        bundle.putLong(context.getString(R.string.key_stop), stop?:-1)
        bundle.putString(context.getString(R.string.key_data), data)
        bundle.putInt(context.getString(R.string.key_position), position?:0)
        bundle.putInt(context.getString(R.string.key_duration), duration?:0)
        bundle.putString(context.getString(R.string.key_transition), transition)
        bundle.putInt(context.getString(R.string.key_modified), modified?:0)
        // Each nested object becomes a sub-bundle; if the object is null, a null bundle is stored
        // under the key.
        bundle.putBundle(context.getString(R.string.key_content), content?.toBundle(context))
        bundle.putBundle(context.getString(R.string.key_plugin), plugin?.toBundle(context))
        bundle.putBundle(context.getString(R.string.key_playlist), playlist?.toBundle(context))
        return bundle
    }


    companion object Factory {
        fun fromJson(context: Context, json: JSONObject?): ScheduleItem? {
            // A null input gives null rather than an empty item, and fromJsonArray relies on this
            // to drop elements.
            if (json == null) return  null
            val scheduleItem = ScheduleItem()
            // optString returns an empty string for a missing key, so string fields parsed from
            // JSON are never null, unlike those read by fromBundle.
            scheduleItem.item = json.optString(context.getString(R.string.key_item))
            scheduleItem.type = json.optString(context.getString(R.string.key_type))
            scheduleItem.hash = json.optString(context.getString(R.string.key_hash))
            scheduleItem.container = json.optString(context.getString(R.string.key_container))
            scheduleItem.frequency = json.optString(context.getString(R.string.key_frequency))
            scheduleItem.interval = json.optInt(context.getString(R.string.key_interval))
            // optLong gives 0 for a missing key, so an absent start or stop becomes 0, not the -1
            // default.
            scheduleItem.start = json.optLong(context.getString(R.string.key_start))
            scheduleItem.stop = json.optLong(context.getString(R.string.key_stop))
            scheduleItem.data = json.optString(context.getString(R.string.key_data))
            scheduleItem.position = json.optInt(context.getString(R.string.key_position))
            scheduleItem.duration = json.optInt(context.getString(R.string.key_duration))
            scheduleItem.transition = json.optString(context.getString(R.string.key_transition))
            scheduleItem.modified = json.optInt(context.getString(R.string.key_modified))
            // optJSONObject returns null when the key is missing or does not hold an object, and
            // that null is passed to the nested converter.
            scheduleItem.content = MediaItem.fromJson(context, json.optJSONObject(context.getString(R.string.key_content)))
            scheduleItem.plugin = AppInfo.fromJson(context, json.optJSONObject(context.getString(R.string.key_plugin)))
            scheduleItem.playlist = Playlist.fromJson(context, json.optJSONObject(context.getString(R.string.key_playlist)))
            return scheduleItem
        }

        fun fromBundle(context: Context, bundle: Bundle?): ScheduleItem? {
            if (bundle == null) return  null
            val scheduleItem = ScheduleItem()
            // getString returns null for a missing key, so these fields stay null when absent.
            scheduleItem.item = bundle.getString(context.getString(R.string.key_item))
            scheduleItem.type = bundle.getString(context.getString(R.string.key_type))
            scheduleItem.hash = bundle.getString(context.getString(R.string.key_hash))
            scheduleItem.container = bundle.getString(context.getString(R.string.key_container))
            scheduleItem.frequency = bundle.getString(context.getString(R.string.key_frequency))
            scheduleItem.interval = bundle.getInt(context.getString(R.string.key_interval))
            // getLong defaults to 0; a value written by toBundle survives the round trip because
            // it was stored explicitly, -1 included.
            scheduleItem.start = bundle.getLong(context.getString(R.string.key_start))
            scheduleItem.stop = bundle.getLong(context.getString(R.string.key_stop))
            scheduleItem.data = bundle.getString(context.getString(R.string.key_data))
            scheduleItem.position = bundle.getInt(context.getString(R.string.key_position))
            scheduleItem.duration = bundle.getInt(context.getString(R.string.key_duration))
            scheduleItem.transition = bundle.getString(context.getString(R.string.key_transition))
            scheduleItem.modified = bundle.getInt(context.getString(R.string.key_modified))
            // getBundle returns null for a missing key, and that null is passed to each nested
            // fromBundle.
            scheduleItem.content = MediaItem.fromBundle(context, bundle.getBundle(context.getString(R.string.key_content)))
            scheduleItem.plugin = AppInfo.fromBundle(context, bundle.getBundle(context.getString(R.string.key_plugin)))
            scheduleItem.playlist = Playlist.fromBundle(context, bundle.getBundle(context.getString(R.string.key_playlist)))
            return scheduleItem
        }

        fun fromJsonArray(context: Context, jsonArray: JSONArray?): List<ScheduleItem>? {
            if (jsonArray == null) return null
            val items = mutableListOf<ScheduleItem>()
            val length = jsonArray.length()
            for (i in 0 until length) {
                // optJSONObject(i) is null for any element that is not an object, so fromJson
                // returns null and the element is skipped; for example, [{...}, 5, {...}] yields
                // two items.
                fromJson(context, jsonArray.optJSONObject(i))?.let {
                    items.add(it)
                }
            }
            // An empty array gives an empty list, while a null array gives null.
            return items
        }
    }
}
