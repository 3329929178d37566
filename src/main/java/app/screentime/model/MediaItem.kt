/*
 * Holds one media entry and converts it between JSON, an Android Bundle and display values. Every
 * field's key is a string resource resolved through the Context, so fromJson, toBundle and
 * fromBundle all share the same key names. toBundle and fromBundle carry all eleven fields, with
 * null numeric fields written as 0. The type string, compared with resource keys, chooses both the
 * subtitle and the icon. fromJsonArray builds a list from a JSON array and keeps only the entries
 * that are objects.
 */
package app.screentime.model

import android.content.Context
import android.os.Bundle
import app.util.DeviceInfo
import cloud.calderio.manager.android.R
import org.json.JSONArray
import org.json.JSONObject

class MediaItem {
    var name: String? = null
    var type: String? = null
    var url: String? = null
    var desc: String? = null
    var data: String? = null
    var hash: String? = null
    var md5: String? = null
    var thumb: String? = null

    /**
     * size, modified and flags are nullable but start at 0, and every reader in this class turns
     * null into 0.
     */
    var size: Long? = 0
    var modified: Long? = 0

    var flags: Int? = 0

    /**
     * Image, video and audio types show the formatted size, with a null size counted as 0. The
     * website type shows url. Any other type, including null, shows desc.
     */
    fun getSubtitle(ctx: Context): String? {
        return if (type == ctx.getString(R.string.key_image) ||
                   type == ctx.getString(R.string.key_video) ||
                   type == ctx.getString(R.string.key_audio)) {
            DeviceInfo.formatBytes(size ?: 0)
        } else if (type == ctx.getString(R.string.key_website)) {
            url
        } else {
            desc
        }
    }

    fun getIconRes(ctx: Context): Int {
        // Delegates to the companion lookup using this item's own type.
        return getIconRes(ctx, type)
    }

    fun toBundle(ctx: Context): Bundle {
        val bundle = Bundle()
        bundle.putString(ctx.getString(R.string.key_name), name)
        bundle.putString(ctx.getString(R.string.key_type), type)
        bundle.putString(ctx.getString(R.string.key_url), url)
        bundle.putString(ctx.getString(R.string.key_desc), desc)
        bundle.putString(ctx.getString(R.string.key_data), data)
        bundle.putString(ctx.getString(R.string.key_hash), hash)
        bundle.putString(ctx.getString(R.string.key_md5), md5)
        bundle.putString(ctx.getString(R.string.key_thumb), thumb)
        bundle.putLong(ctx.getString(R.string.key_size), size ?: 0)
        bundle.putLong(ctx.getString(R.string.key_modified), modified ?: 0)
        bundle.putInt(ctx.getString(R.string.key_flags), flags ?: 0)
        return bundle
    }

    companion object Factory {
        /**
         * Checks the types in order: image, website, video, then plugin. Audio has no branch of
         * its own, so audio, unknown and null types all get the tv drawable.
         */
        fun getIconRes(ctx: Context, type: String?): Int {
            return if (type == ctx.getString(R.string.key_image)) {
                R.drawable.ic_photo_black_24dp
            } else if (type == ctx.getString(R.string.key_website)) {
                R.drawable.ic_web_black_24dp
            } else if (type == ctx.getString(R.string.key_video)) {
                R.drawable.ic_theaters_black_24dp
            } else if (type == ctx.getString(R.string.key_plugin)) {
                R.drawable.ic_widgets_black_24dp
            } else {
                R.drawable.ic_tv_black_24dp
            }
        }

        /**
         * Returns null for a null bundle. Missing string keys give null fields, and missing
         * numeric keys give 0, matching what toBundle writes for nulls.
         */
        fun fromBundle(ctx: Context, bundle: Bundle?): MediaItem? {
            return if (bundle != null) {
                val item = MediaItem()
                item.name = bundle.getString(ctx.getString(R.string.key_name))
                item.type = bundle.getString(ctx.getString(R.string.key_type))
                item.url = bundle.getString(ctx.getString(R.string.key_url))
                item.desc = bundle.getString(ctx.getString(R.string.key_desc))
                item.data = bundle.getString(ctx.getString(R.string.key_data))
                item.hash = bundle.getString(ctx.getString(R.string.key_hash))
                item.md5 = bundle.getString(ctx.getString(R.string.key_md5))
                item.thumb = bundle.getString(ctx.getString(R.string.key_thumb))
                item.size = bundle.getLong(ctx.getString(R.string.key_size), 0)
                item.modified = bundle.getLong(ctx.getString(R.string.key_modified), 0)
                item.flags = bundle.getInt(ctx.getString(R.string.key_flags), 0)
                item
            } else {
                null
            }
        }

        /**
         * Missing string keys come back from optString as empty strings rather than null, so items
         * built here always have non-null text fields. Missing or non-numeric numbers become 0.
         */
        fun fromJson(ctx: Context, data: JSONObject?): MediaItem? {
            return if (data != null) {
                val item = MediaItem()
                item.name = data.optString(ctx.getString(R.string.key_name))
                item.type = data.optString(ctx.getString(R.string.key_type))
                item.url = data.optString(ctx.getString(R.string.key_url))
                item.desc = data.optString(ctx.getString(R.string.key_desc))
                item.data = data.optString(ctx.getString(R.string.key_data))
                item.hash = data.optString(ctx.getString(R.string.key_hash))
                item.md5 = data.optString(ctx.getString(R.string.key_md5))
                item.thumb = data.optString(ctx.getString(R.string.key_thumb))
                item.size = data.optLong(ctx.getString(R.string.key_size), 0)
                item.modified = data.optLong(ctx.getString(R.string.key_modified), 0)
                item.flags = data.optInt(ctx.getString(R.string.key_flags), 0)
                item
            } else {
                null
            }
        }

        /**
         * optJSONObject gives null for entries that are not objects, and fromJson then returns
         * null, so those entries are dropped. For example, [object, 5, object] yields two items in
         * array order. A null array returns null, not an empty list.
         */
        fun fromJsonArray(ctx: Context, array: JSONArray?): List<MediaItem>? {
            return if (array != null) {
                val list = ArrayList<MediaItem>()
                val size = array.length()
                for (i in 0 until size) {
                    val data = fromJson(ctx, array.optJSONObject(i))
                        if (data != null) {
                            list.add(data)
                        }
                    }
                list
            } else {
                null
            }
        }
    }
}
